package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity, the host program's activity that Gu3Activity extends.
 * Unity is not served by any registry; this plain Activity lets Gu3Activity run without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
