/*
 * Drives Gu3Activity through Robolectric's activity controller and shadows. Each test sets device
 * state such as audio, package info, files, system properties or settings, then calls the activity
 * and checks its return values, static fields or started intents. Gu3Activity keeps much of its
 * state in static fields that outlive one test, so setUp resets startTime and some tests seed the
 * field they read. Permission tests check the exact order of messages to the game, as sent()
 * collects them.
 */
package se.gu3.shared;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.app.backup.BackupManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gu3Activity's device jobs, with Robolectric playing the device and the tests playing the game's scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class Gu3ActivityTest {
    Application app;
    AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // timeAndLanguage relies on this -1 still being there before any activity is started.
        Gu3Activity.startTime = -1;
    }

    /** What Gu3Activity sent to the game through UnitySendMessage, as "gameObject.method: message". */
    static List<String> sent() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static Gu3Activity start() {
        // setup() takes the activity through create, start, resume and visible, so it is fully
        // started.
        return Robolectric.buildActivity(Gu3Activity.class).setup().get();
    }

    @Test
    public void startSetsTheActivityAndTimeAndRequestsAudioFocus() {
        // Taken before start, to show that startTime is set during start and is not left over.
        long before = System.currentTimeMillis();
        Gu3Activity activity = start();

        assertSame(activity, Gu3Activity.currentActivity);
        assertTrue(Gu3Activity.startTime >= before);
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        // With the shadow's default answer to the focus request, isOtherAudioPlaying stays false.
        assertFalse(activity.isOtherAudioPlaying);
    }

    @Test
    public void notificationExtrasFillTheFieldsAndOtherIntentsClearThem() {
        Intent local = new Intent(app, Gu3Activity.class).putExtra("notificationId", 7)
                .putExtra("notificationType", "reward").putExtra("notificationPayload", "chest:3")
                .putExtra("notificationTitle", "Chest").putExtra("notificationText", "Your chest is ready");
        ActivityController<Gu3Activity> controller = Robolectric.buildActivity(Gu3Activity.class, local).setup();
        assertTrue(Gu3Activity.openedFromNotification);
        assertEquals("reward", Gu3Activity.notificationType);
        assertEquals("chest:3", Gu3Activity.notificationPayload);
        assertEquals("Chest", Gu3Activity.notificationTitle);
        assertEquals("Your chest is ready", Gu3Activity.notificationText);
        // One intent handled so far: the launch intent.
        assertEquals(1, Gu3Activity.intentNumber);

        // An intent with google.message_id counts as opened from a notification, typed "push",
        // with an empty payload.
        controller.newIntent(new Intent().putExtra("google.message_id", "m-1"));
        assertTrue(Gu3Activity.openedFromNotification);
        assertEquals("push", Gu3Activity.notificationType);
        assertEquals("", Gu3Activity.notificationPayload);
        assertEquals(2, Gu3Activity.intentNumber);

        // An intent with neither kind of extra resets the flag and empties the notification
        // fields, while the intent count still rises.
        controller.newIntent(new Intent(app, Gu3Activity.class).putExtra("other", "x"));
        assertFalse(Gu3Activity.openedFromNotification);
        assertEquals("", Gu3Activity.notificationType);
        assertEquals("", Gu3Activity.notificationTitle);
        assertEquals(3, Gu3Activity.intentNumber);
    }

    @Test
    public void pauseClearsTheCrashFlag() {
        // Seeds the crash flag in the preferences file the activity uses; pause leaves it as an
        // empty string rather than removing it.
        SharedPreferences prefs = app.getSharedPreferences("se.gu3.shared.v2.playerprefs", 0);
        prefs.edit().putString("_crashed", "1").commit();

        Robolectric.buildActivity(Gu3Activity.class).setup().pause();

        assertEquals("", prefs.getString("_crashed", null));
    }

    @Test
    public void profileValuesAreStoredAndBackedUpByTheAgent() {
        Gu3Activity activity = start();

        // The default comes back while nothing is stored.
        assertEquals("none", activity.getBackupValue("name", "none"));
        activity.setBackupValue("name", "Ada");

        assertEquals("Ada", activity.getBackupValue("name", "none"));
        assertEquals("Ada", app.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("name", null));
        // setBackupValue tells the backup service the data changed, which schedules the agent.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        // The manifest must name Gu3BackupAgent for the profile file to be backed up.
        assertEquals(Gu3BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
    }

    @Test
    public void destroyGivesUpAudioFocus() {
        ActivityController<Gu3Activity> controller = Robolectric.buildActivity(Gu3Activity.class).setup();
        // Keeps the listener from the request, since giving up focus must pass the same instance.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        controller.pause().stop().destroy();

        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void appFactsComeFromThePackage() throws Exception {
        Gu3Activity activity = start();
        PackageManager pm = app.getPackageManager();
        // Robolectric's default package is neither debuggable nor installed by the store.
        assertFalse(activity.isDebuggable());
        assertFalse(activity.isStoreVersion());

        byte[] certificate = {0x30, 0x03, 0x02, 0x01, 0x07};
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(pm).installPackage(info);
        // Changing the live ApplicationInfo flags is enough; the activity reads them again on each
        // call.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // isStoreVersion looks at the installer package name.
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");

        // Each signature is reported as the base64 SHA-1 of its bytes plus a newline, so one
        // signature gives one line.
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        assertEquals(sha1 + "\n", activity.getPackageSignatures());
        assertTrue(activity.isDebuggable());
        assertTrue(activity.isStoreVersion());
    }

    @Test
    public void emulatorInfoNamesTheFirstSignFound() {
        Gu3Activity activity = start();
        // A plain Robolectric device shows no sign, which gives the empty string.
        assertEquals("", activity.getEmulatorInfo());

        // Signs pile up and none is removed, so each new expected value shows that its check runs
        // before all earlier ones: fingerprint, model, launcher package, ro.kernel.qemu, then the
        // folder.
        new File(Environment.getExternalStorageDirectory(), "windows/BstSharedFolder").mkdirs();
        assertEquals("BLUESTACK_FOLDER", activity.getEmulatorInfo());

        // The property's own value is returned, not a label.
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        assertEquals("1", activity.getEmulatorInfo());

        ComponentName nox = new ComponentName("com.bignox.app", "com.bignox.app.Main");
        // Registered as a MAIN/LAUNCHER activity so that a launcher-intent query finds the
        // package.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(nox);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(nox, launcher);
        assertEquals("com.bignox.app", activity.getEmulatorInfo());

        ShadowBuild.setModel("Android SDK built for x86");
        assertEquals("Android SDK built for x86", activity.getEmulatorInfo());

        ShadowBuild.setFingerprint("generic/sdk_gphone/emu:15");
        assertEquals("generic/sdk_gphone/emu:15", activity.getEmulatorInfo());
    }

    @Test
    public void sendEmailStartsAMailAppOnlyWhenOneIsThere() {
        Gu3Activity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        activity.sendEmail("help@example.com", "Hello", "Text");
        // With no app handling mailto:, nothing is started and no error is raised.
        assertNull(shadow.getNextStartedActivity());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // An app resolving SENDTO with a mailto: URI is what sendEmail looks for.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        activity.sendEmail("help@example.com", "Hello", "Text");

        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        // EXTRA_EMAIL takes an array, here with one address.
        assertEquals("help@example.com", started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timeAndLanguage() {
        // Built without setup, so no start has run and startTime is still -1 from setUp.
        Gu3Activity activity = Robolectric.buildActivity(Gu3Activity.class).get();
        assertEquals(-1, activity.millisecondsSinceActivityStart());
        activity = start();
        // SystemClock.sleep advances Robolectric's clock instead of blocking.
        SystemClock.sleep(50);
        assertTrue(activity.millisecondsSinceActivityStart() >= 0);
        // Passes the clock through unchanged.
        assertEquals(SystemClock.elapsedRealtime(), activity.elapsedRealtime());

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("sv", "SE"));
            // Language and country are joined with a hyphen; with no country only the language is
            // left.
            assertEquals("sv-SE", activity.getUserLanguage());
            Locale.setDefault(new Locale("sv"));
            assertEquals("sv", activity.getUserLanguage());
        } finally {
            // Restores the JVM-wide default so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void soundStateFollowsRingerVolumeAndAudioFocus() {
        // A refused focus request marks other audio as playing from the start.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        Gu3Activity activity = start();
        assertTrue(activity.isOtherAudioPlaying);
        // Focus changes reach the activity through the listener given in its request: a gain
        // clears the flag and a transient loss sets it again.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(activity.isOtherAudioPlaying);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(activity.isOtherAudioPlaying);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(activity.isSilentOn());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate mode already counts as silent.
        assertTrue(activity.isSilentOn());

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // The volume is a fraction of the stream maximum, read after integer halving; for example,
        // with a maximum of 15, 7 of 15 gives about 0.467.
        assertEquals((max / 2) / (float) max, activity.getMediaVolume(), 0.0001f);
    }

    @Test
    public void audioFocusMetaDataSetFalseMakesNoRequest() throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, Gu3Activity.class), PackageManager.GET_META_DATA);
        // This meta-data switches the focus request off, and the activity then reports other audio
        // as playing.
        info.metaData.putBoolean("se.gu3.shared.Gu3Activity.requestAudioFocus", false);
        shadowOf(pm).addOrUpdateActivity(info);

        Gu3Activity activity = start();

        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(activity.isOtherAudioPlaying);
    }

    @Test
    public void advertisingIdIsNullWithoutPlayServices() throws Exception {
        // Seeded non-null so that the wait below can tell when the lookup has finished.
        Gu3Activity.advertisingId = "";
        start();
        // Polls up to 500 times, 10 ms apart, idling the main looper each round so anything posted
        // there runs.
        for (int i = 0; i < 500 && Gu3Activity.advertisingId != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without Play services the id ends as null, not empty.
        assertNull(Gu3Activity.advertisingId);
    }

    @Test
    public void vibrationFollowsTheVibratorRingerAndSetting() {
        Gu3Activity activity = start();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // Vibration needs a vibrator, a ringer mode that is not silent, and VIBRATE_WHEN_RINGING
        // not 0; each step below turns off one of these.
        assertTrue(activity.isVibrateOn());
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
        assertFalse(activity.isVibrateOn());
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        assertTrue(activity.isVibrateOn());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(activity.isVibrateOn());
        // The ringer is restored first, so only the missing vibrator turns vibration off.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(activity.isVibrateOn());

        shadowOf(vibrator).setHasVibrator(true);
        activity.vibrate(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void notificationsSwitchAndSettingsScreen() {
        Gu3Activity activity = start();
        // The manager's switch is read on each call, not cached.
        assertTrue(activity.areNotificationsEnabled());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(activity.areNotificationsEnabled());

        activity.openNotificationSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Opens the app's own notification settings, chosen by package name.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void playServicesAreMissingAndTheirOwnDialogIsShown() {
        Gu3Activity activity = start();
        // Robolectric has no Play services, so the check fails.
        assertFalse(activity.isPlayServicesInstalled());

        // Missing services bring up Google's resolution dialog, while the activity stays open.
        activity.makePlayServicesAvailable();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionAnswersReachTheCallbackTarget() {
        Gu3Activity activity = start();
        // Answers go to this game object and method, as "object.method: answer".
        activity.setPermissionCallbackTarget("Permissions", "OnPermission");

        // Enum 0 is READ_EXTERNAL_STORAGE and 7 maps to no permission. Checking 7 gives
        // PERMISSION_UNKNOWN and asking for it gives PERMISSION_DENIED; once 0 is granted, both
        // the check and the request answer PERMISSION_GRANTED.
        activity.isPermissionGranted(0);
        activity.isPermissionGranted(7);
        activity.grantPermission(7);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.isPermissionGranted(0);
        activity.grantPermission(0);

        assertEquals(Arrays.asList("Permissions.OnPermission: PERMISSION_NOT_GRANTED", "Permissions.OnPermission: PERMISSION_UNKNOWN",
                "Permissions.OnPermission: PERMISSION_DENIED", "Permissions.OnPermission: PERMISSION_GRANTED",
                "Permissions.OnPermission: PERMISSION_GRANTED"), sent());
    }

    @Test
    public void grantPermissionAsksThroughTheFragmentAndReportsTheUsersAnswer() {
        Gu3Activity activity = start();
        activity.setPermissionCallbackTarget("Permissions", "OnPermission");

        // Enum 1 asks for WRITE_EXTERNAL_STORAGE. Each request first reports
        // PERMISSION_NOT_GRANTED, then the answer given.
        answerPermissionRequest(activity, 1, PackageManager.PERMISSION_GRANTED);
        answerPermissionRequest(activity, 1, PackageManager.PERMISSION_DENIED);

        assertEquals(Arrays.asList("Permissions.OnPermission: PERMISSION_NOT_GRANTED", "Permissions.OnPermission: PERMISSION_GRANTED",
                "Permissions.OnPermission: PERMISSION_NOT_GRANTED", "Permissions.OnPermission: PERMISSION_DENIED"), sent());
    }

    private void answerPermissionRequest(Gu3Activity activity, int permissionEnum, int answer) {
        activity.grantPermission(permissionEnum);
        // The request is made through a fragment whose work runs on the main looper, so the looper
        // is idled before looking for the started request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer});
        // Feeds back the system dialog's result as though the user had answered.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // Lets the answer reach the callback before the next request starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unescapePerlStringExpandsEscapes() {
        assertEquals("a\tb\nA\u00e9A\u2014\r\0", Gu3Activity.unescape_perl_string("a\\tb\\n\\x41\\u00e9\\101\\x{2014}\\r\\0"));
        // Unknown escapes, \b among them, stay as written, backslash included.
        assertEquals("keep \\q and \\b", Gu3Activity.unescape_perl_string("keep \\q and \\b"));
        try {
            // 8 is not an octal digit, so a backslash before it is an error, not literal text.
            Gu3Activity.unescape_perl_string("bad \\8");
            throw new AssertionError("no error for \\8");
        } catch (IllegalArgumentException expected) {
            assertEquals("illegal octal digit", expected.getMessage());
        }
    }

    @Test
    public void uniplusListsCodePoints() {
        // One U+ prefix, then each code point in uppercase hex joined by dots; the surrogate pair
        // counts as the single code point 1F600.
        assertEquals("U+41.E9.1F600", Gu3Activity.uniplus("A\u00e9\uD83D\uDE00"));
        // Empty input gives the empty string, without the U+ prefix.
        assertEquals("", Gu3Activity.uniplus(""));
    }
}
