/*
 * Prints a walkthrough of Gu3Activity as a game would use it. A StandInBillingService is filled
 * and bound, the activity is started, and then each call's return value is printed, followed by
 * any UnitySendMessage lines logged since. show reads those lines from Robolectric's ShadowLog and
 * keeps a running count, so each message prints once. settle runs the main looper until billing's
 * async work ends.
 */
package se.gu3.shared;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: Android (Robolectric) starts Gu3Activity, then this plays the game's Unity scripts, calling it
 * and printing each answer and each UnitySendMessage. Not part of `mvn test`; run it with `mvn test -Dtest=Gu3Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Gu3Example {
    /**
     * Count of UnitySendMessage log entries already printed; show starts from this index, so each
     * message appears once, under the first show after it was logged.
     */
    int printed = 0;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The device's part: Google Play's billing service, here the stand-in store, answers the bind
        StandInBillingService store = new StandInBillingService(app);
        store.addProduct("coins_100", "inapp", "$0.99", "100 coins", "A bag of coins", 990000L, "USD", null, null);
        store.addProduct("coins_500", "inapp", "$3.99", "500 coins \\u2014 best value", "A chest of coins", 3990000L, "USD", null, null);
        store.addProduct("vip_month", "subs", "$4.99", "VIP", "Double coins every day", 4990000L, "USD", "P1M", "P1W");
        // Without this the billing bind finds no service, and no catalogue is sent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        // Android starts the activity: create, start, resume
        Gu3Activity activity = Robolectric.buildActivity(Gu3Activity.class).setup().get();

        // The game's scripts call it
        show("getUserLanguage", activity.getUserLanguage());
        show("isSilentOn", activity.isSilentOn());
        show("getMediaVolume", activity.getMediaVolume());
        show("isOtherAudioPlaying", activity.isOtherAudioPlaying);
        show("areNotificationsEnabled", activity.areNotificationsEnabled());
        show("isPlayServicesInstalled", activity.isPlayServicesInstalled());
        show("getEmulatorInfo", activity.getEmulatorInfo());
        show("isStoreVersion", activity.isStoreVersion());
        show("millisecondsSinceActivityStart", activity.millisecondsSinceActivityStart());
        activity.setPermissionCallbackTarget("Permissions", "OnPermission");
        // Its answer goes to Permissions.OnPermission, the target set just before.
        activity.isPermissionGranted(0);
        show("isPermissionGranted(0)", "answered through UnitySendMessage");

        // The game passes its own Play key; there is none here, so every purchase signature is refused
        activity.setJsonSkusCallbackTarget("OnSkus");
        activity.initIAB("coins_100:coins_500", "vip_month", "", "Store");
        settle(activity);
        show("initIAB", "answered through UnitySendMessage");
        show("canPurchase", activity.canPurchase());
        show("subscriptionsSupported", activity.subscriptionsSupported());

        activity.purchase("coins_500", "gu3:coins_500:ev1");
        // The store's buy screen answers the activity: cancelled
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, store.buyScreenAnswer());
        show("purchase(coins_500)", "answered through UnitySendMessage");

        // The store owns nothing here, so this shows how consume answers for an item that is not
        // held.
        activity.consume("coins_100");
        settle(activity);
        show("consume(coins_100)", "answered through UnitySendMessage");
    }

    void show(String call, Object answer) {
        System.out.println(call + " -> " + answer);
        // The list is fetched once when the loop starts; subList from printed skips entries
        // already shown, and printed grows with each entry printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG).subList(printed, ShadowLog.getLogsForTag(UnityPlayer.TAG).size())) {
            System.out.println("  UnitySendMessage " + item.msg);
            printed++;
        }
    }

    /**
     * Unlike the test's settle it has no round limit and needs mHelper non-null; it always idles
     * and sleeps at least once, and the last idle runs callbacks posted after the flag cleared.
     */
    static void settle(Gu3Activity activity) throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (activity.mHelper.asyncInProgress());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
