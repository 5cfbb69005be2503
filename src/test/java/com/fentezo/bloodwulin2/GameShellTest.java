/*
 * Tests AppActivity and the static helpers that native game code calls, all under Robolectric.
 * Permission tests build the activity without the harness and answer its request dialogs. Network
 * and battery tests send broadcasts and read what reaches native code through shadows or logs, and
 * notification tests fire scheduled alarms by hand. Crash and HTTP tests use Harness.SERVER.
 * Broadcasts and dialog clicks are followed by idling the main looper so posted work runs before
 * assertions, and calls that end in System.exit run inside exitStatusOf, which turns the exit into
 * an exception and returns its status.
 */
package com.fentezo.bloodwulin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dorvalia.hts.R;
import com.syvinia.loginsdk.LoginActivity;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import support.Harness;

/** The game shell: AppActivity and the static helpers the native game calls. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * The Robolectric application, used for resources, system services and permission grants
     * throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed game without its permissions: the request dialog comes; "open" asks Android for both. */
    private ShadowActivity.PermissionsRequest askedForPermissions(AppActivity game) {
        // The request dialog must be the latest one when this is called, so it runs right after
        // launchWithoutPermissions.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_permissions_request_message), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // Both permissions are requested in one call, in this order; the result arrays below
        // follow the same order.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        return request;
    }

    private AppActivity launchWithoutPermissions() throws Exception {
        // The file is created before the activity is built directly with setup, which takes it
        // through creation and resume without Harness.startGame.
        new File(app.getFilesDir(), "main.19.txt").createNewFile();
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void missingPermissionsAreAskedForAndGrantingThemReportsSuccess() throws Exception {
        AppActivity game = launchWithoutPermissions();
        ShadowActivity.PermissionsRequest request = askedForPermissions(game);
        // Granting both answers the request; a success toast is shown and the game keeps running.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.text_permissions_request_success), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
    }

    @Test
    public void deniedPermissionsLeadToTheSettingsDialogOrExit() throws Exception {
        AppActivity game = launchWithoutPermissions();
        ShadowActivity.PermissionsRequest request = askedForPermissions(game);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // denied for good (no rationale): the dialog that leads to the app's settings
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_permissions_request_setting), shadowOf(settings).getMessage().toString());
        click(settings, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult open = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.intent.getAction());
        assertEquals("package:" + app.getPackageName(), open.intent.getDataString());

        // back from settings with a permission still missing: asked again
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Returning from settings reruns the check: one permission still missing brings up a fresh
        // dialog, not the one already used.
        shadowOf(game).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != settings && again.isShowing());

        // back with all granted: the dialog goes away
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both now granted, the same return closes that dialog and shows the success toast.
        shadowOf(game).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertFalse(again.isShowing());
        assertEquals(app.getString(R.string.text_permissions_request_success), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());

        // denied while a rationale may still be shown: the game exits
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // When Android may still show a rationale, a denial ends the game with exit status 0 and
        // finishes the activity.
        assertEquals(0, exitStatusOf(() -> game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)));
        assertTrue(game.isFinishing());
    }

    /** Records what NetworkChangeReceiver hands to native code (it logs nothing before the call). */
    @Implements(NetworkChangeReceiver.class)
    public static class NativeNetwork extends ShadowBroadcastReceiver {
        /**
         * Static, so it keeps entries across tests; the network test clears it before use.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * Replaces the native method, so the test sees each type/subtype pair the receiver
         * forwards.
         */
        @Implementation
        protected void nativeOnNetworkChange(int type, int subType) {
            calls.add(type + "/" + subType);
        }
    }

    /** A debug build of the engine: onCreate then reads the Wi-Fi address for getLocalIpAddress. */
    @Implements(AppActivity.class)
    public static class DebugBuild extends ShadowActivity {
        @Implementation
        protected static boolean nativeIsDebug() {
            return true;
        }
    }

    @Test
    @Config(shadows = {NativeNetwork.class, DebugBuild.class})
    public void networkChangesReachNativeCodeOnceAndTheQueriesReadTheActiveNetwork() throws Exception {
        // The receiver keeps the last forwarded type and subtype in static fields; setting both to
        // -1 makes the first Wi-Fi broadcast count as a change.
        NetworkChangeReceiver.set_type(-1);
        NetworkChangeReceiver.set_sub_type(-1);
        NativeNetwork.calls.clear();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is type 1 with subtype 0 and mobile is type 0, which is why the forwarded pairs
        // read "1/0" and "0/..." below.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo hspa = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // setInetAddress is not public on WifiInfo, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress", ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.0.7")));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        Harness.startGame();
        assertEquals("192.168.0.7", AppActivity.getLocalIpAddress());
        assertEquals(ConnectivityManager.TYPE_WIFI, AppActivity.getNetwork());

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        broadcast(change);
        broadcast(change);
        shadowOf(cm).setActiveNetworkInfo(hspa);
        broadcast(change);
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(change);
        broadcast(change);
        // Five broadcasts give three calls: Wi-Fi, Wi-Fi again (same pair, dropped), HSPA, no
        // network as -1/-1, and no network again (dropped).
        assertEquals(List.of("1/0", "0/" + TelephonyManager.NETWORK_TYPE_HSPA, "-1/-1"), NativeNetwork.calls);
        assertEquals(-1, AppActivity.getNetwork());

        // Wi-Fi counts as fast with subtype 0; for mobile, HSPA is fast and EDGE is not.
        assertTrue(NetworkChangeReceiver.isConnectionFast(ConnectivityManager.TYPE_WIFI, 0));
        assertTrue(NetworkChangeReceiver.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
        assertFalse(NetworkChangeReceiver.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
    }

    @Test
    public void batteryLevelReachesNativeCodeAsPercentOnlyWhenItChanges() {
        Harness.startGame();
        // The first level sets the receiver's last value; the log is cleared after it so only the
        // next two broadcasts are checked.
        broadcast(battery(50, 100));
        ShadowLog.clear();
        broadcast(battery(3, 5));
        broadcast(battery(60, 100));
        List<String> forwarded = new ArrayList<>();
        ShadowLog.getLogsForTag("BatteryReceiver").forEach(l -> forwarded.add(l.msg));
        // 3 of 5 is 3 × 100 / 5 = 60 percent, a change from 50, so it is logged; 60 of 100 is also
        // 60, no change, so nothing more is forwarded.
        assertEquals(List.of("battery level: 60"), forwarded);
    }

    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void localNotificationIsScheduledShownWhenDueAndRemoved() throws Exception {
        Harness.startGame();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        long now = ShadowSystem.currentTimeMillis(); // the clock the app sees under Robolectric
        // The third argument is a delay in seconds (60 gives now + 60000 ms) and the fourth a
        // repeat interval in milliseconds, where 0 means a one-shot alarm; the first is the id
        // used for both the alarm's request code and the notification.
        AppActivity.addMsgNotification(7, "體力已回滿", 60, 0);
        AppActivity.addMsgNotification(8, "每日獎勵", 10, 3600000);
        ShadowAlarmManager.ScheduledAlarm once = alarm(alarms, 7);
        assertEquals(AlarmManager.RTC_WAKEUP, once.type);
        assertEquals(0, once.interval);
        assertEquals(now + 60000, once.triggerAtTime);
        assertEquals(3600000, alarm(alarms, 8).interval);

        // Fires the alarm's PendingIntent by hand; idling the looper lets the receiver post the
        // notification.
        once.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("體力已回滿", shown.extras.getString(Notification.EXTRA_TEXT));

        // Removal cancels both the shown notification and its alarm, and leaves other ids
        // scheduled.
        AppActivity.removeMsgNotification(7);
        assertNull(shadowOf(notifications).getNotification(7));
        assertNull(alarm(alarms, 7));
        assertTrue(alarm(alarms, 8) != null);
    }

    /**
     * Matches an alarm by its PendingIntent request code; null when none is scheduled with that
     * id.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == id) return a;
        }
        return null;
    }

    @Test
    public void nativeCrashSendsTheLogToTheCrashReportServer() throws Exception {
        int before = Harness.SERVER.crashReports().size();
        // One call posts one report; the body is form-encoded with log first and the URL-encoded
        // device model last.
        assertEquals("ok", AppActivity.onNativeCrashed());
        List<String> reports = Harness.SERVER.crashReports();
        assertEquals(before + 1, reports.size());
        String report = reports.get(before);
        assertTrue(report, report.startsWith("log=") && report.endsWith("&device=" + URLEncoder.encode(Build.MODEL, "UTF-8")));
    }

    @Test
    public void executeHttpPostReturnsTheBodyOrEmptyOnFailure() throws Exception {
        // A successful post returns the raw response body, and the recorded request shows the form
        // field went through.
        String body = AppActivity.executeHttpPost(Harness.SERVER.baseUrl() + "/api", "interface=2");
        assertTrue(body, new JSONObject(body).getString("id").length() > 0);
        List<Map<String, String>> sent = Harness.SERVER.requests();
        assertEquals("2", sent.get(sent.size() - 1).get("interface"));

        // A malformed URL and a loopback port with no listener both yield an empty string instead
        // of an exception.
        assertEquals("", AppActivity.executeHttpPost("not a url", "interface=2"));
        assertEquals("", AppActivity.executeHttpPost("http://127.0.0.1:1/api", "interface=2"));
    }

    @Test
    public void exitDialogFromTheSdkCancelsOrExits() {
        AppActivity game = Harness.startGame().get();

        // Extend code 14 opens the exit confirmation; its negative button closes it and the game
        // keeps running.
        Sdk.sdkExtend(14, "");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("確定退出？", shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing() || game.isFinishing());

        AppActivity.exitGameDialog();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming exits with status 0, caught by exitStatusOf, and the activity finishes.
        assertEquals(0, exitStatusOf(() -> click(confirm, DialogInterface.BUTTON_POSITIVE)));
        assertTrue(game.isFinishing());
    }

    @Test
    public void backGoesHomeAndBackKeyUpSendsExtendCallback3() {
        AppActivity game = Harness.startGame().get();

        // Back does not finish the game; it starts the home screen so the game goes to the
        // background.
        game.onBackPressed();
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(game.isFinishing());

        ShadowLog.clear();
        // A full back press, down then up, through dispatchKeyEvent sends the extend callback to
        // native code and still does not finish the game.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Harness.logged("Sdk", "callback extend notification to C++"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void deviceInfoReadsTheDeviceAndKeepsAStableUuid() {
        Harness.startGame();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id, Wi-Fi MAC and switched-off Wi-Fi are set after launch, so DeviceInfo
        // reads them at call time.
        shadowOf(tm).setDeviceId("358240051111110");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(wm).setConnectionInfo(wifi);
        wm.setWifiEnabled(false);

        assertEquals("358240051111110", DeviceInfo.getDeviceId());
        assertEquals(Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")", DeviceInfo.getSystemVersion());
        // Two separate UuidFactory instances return the same UUID; the identifier is the device id
        // followed by it.
        String uuid = new UuidFactory().getDeviceUuid().toString();
        assertEquals(uuid, new UuidFactory().getDeviceUuid().toString());
        assertEquals("358240051111110" + uuid, DeviceInfo.getIdentifier());
        // The MAC is read with Wi-Fi off, and Wi-Fi must still be off afterwards.
        assertEquals("02:00:00:aa:bb:cc", DeviceInfo.getWifiMacAddress());
        assertFalse("Wi-Fi is switched back off", wm.isWifiEnabled());
    }

    @Test
    public void fileUtilMakesFoldersAndReadsAResource() throws Exception {
        String base = app.getFilesDir() + "/fileutil";
        // mkdir creates every missing level, returns true when the folder already exists, and
        // returns false for an empty path or when part of the path is a plain file.
        assertTrue(FileUtil.mkdir(base + "/a/b/c"));
        assertTrue(new File(base, "a/b/c").isDirectory());
        assertTrue(FileUtil.mkdir(base + "/a/b/c"));
        assertFalse(FileUtil.mkdir(""));
        new File(base, "plain").createNewFile();
        assertFalse(FileUtil.mkdir(base + "/plain/d"));

        // mkFileDir makes only the parent folders of a file path, never the file, and returns
        // false for a bare name with no folder part.
        assertTrue(FileUtil.mkFileDir(base + "/e/f/save.dat"));
        assertTrue(new File(base, "e/f").isDirectory());
        assertFalse(new File(base, "e/f/save.dat").exists());
        assertFalse(FileUtil.mkFileDir("save.dat"));

        // the app has no raw resource; any file resource opens raw, so the launcher icon serves
        try (InputStream in = app.getResources().openRawResource(R.drawable.ic_launcher)) {
            // getRawFile must return the same bytes as openRawResource gives for the id.
            assertArrayEquals(in.readAllBytes(), FileUtil.getRawFile(app, R.drawable.ic_launcher));
        }
    }

    @Test
    public void sdkBridgeReportsLeaveAndHandsExtendToTheAccountSdk() {
        AppActivity game = Harness.startGame().get();

        // sdkExit reports the leave callback to native code.
        Sdk.sdkExit();
        assertTrue(Harness.logged("Sdk", "callback leave notification to C++"));

        // Extend 13 opens the login screen through the account SDK.
        Sdk.sdkExtend(13, "");
        Harness.next(game, LoginActivity.class);
    }

    /**
     * Idling the main looper runs the receivers before the caller's assertions.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after the click runs the dialog's listener, and anything it posts, before the caller
     * checks.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Test classes in this package are instrumented (instrumentedPackages); these two may not be.
    @DoNotInstrument
    private static final class ExitCalled extends SecurityException {
        /**
         * The exit status carried from checkExit; the class is unchecked, so it can pass out
         * through Runnable.run.
         */
        final int status;
        ExitCalled(int status) { this.status = status; }
    }

    @DoNotInstrument
    @SuppressWarnings("removal")
    private static final class NoExit extends SecurityManager {
        /**
         * Every other permission check is allowed, so only System.exit is blocked.
         */
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        /**
         * Throwing here stops the exit and carries its status to exitStatusOf.
         */
        @Override public void checkExit(int status) { throw new ExitCalled(status); }
    }

    /** Runs the action with System.exit turned into an exception; returns the exit status. */
    @SuppressWarnings("removal")
    private static int exitStatusOf(Runnable action) {
        // The previous manager is kept and put back in finally, even when the action throws.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            action.run();
        } catch (RuntimeException e) {
            // The ExitCalled may arrive wrapped in another exception, so the whole cause chain is
            // searched; any other failure is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitCalled) return ((ExitCalled) t).status;
            }
            throw e;
        } finally {
            System.setSecurityManager(before);
        }
        // Reached only if the action returned without calling System.exit.
        throw new AssertionError("System.exit was not called");
    }
}
