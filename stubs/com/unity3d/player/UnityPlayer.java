/*
 * Messages are only logged at info level; no script receives them.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer. The engine would hand each message to a method of a game object of
 * the game's scripts; here each one is logged under the tag "UnitySendMessage", where the example prints
 * it and the tests read it back.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
