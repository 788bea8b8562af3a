/*
 * Robolectric tests of LauncherActivity's start. They check that a first run posts a usage log to
 * AppServer and opens MainActivity, and that a later run offers an update dialog only for a newer
 * versionCode. On SDK 28 they check a permission gate. Tests that need a server keep it in the
 * server field and set SDK_INT themselves; tearDown stops the server and restores SDK_INT. The
 * launch and runUntil helpers are shared with AppStart.
 */
package com.weldanor.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * NEWER's versionCode 100053 is one above SAME's 100052, which
     * installedVersionOpensMainWithoutDialog treats as the installed version.
     */
    private static final String NEWER = "{\"versionCode\": 100053, \"url\": \"https://manager.appserver.example/app.apk\", \"upContent\": \"修复问题\"}";
    private static final String SAME = "{\"versionCode\": 100052, \"url\": \"u\", \"upContent\": \"c\"}";
    /**
     * The order matters: assertArrayEquals compares the requested permissions index by index.
     */
    private static final String[] GATED = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved at construction so tearDown can undo launchOnAndroidP's change to the static field.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private AppServer server;
    private LauncherActivity activity;

    @After
    public void tearDown() {
        // The field stays null in tests that start no server.
        if (server != null) server.stop();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Starts the launcher as the home screen does, from the manifest's launch intent. */
    static LauncherActivity launch(Context context, int flags) {
        // Uses the manifest's launcher entry; addFlags lets a test add, for example,
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(LauncherActivity.class, intent.addFlags(flags)).setup().get();
    }

    /** Runs the main looper, and its clock, until done or the seconds have passed. */
    static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // Each step advances the looper clock 50 ms and sleeps 50 ms of real time, so background
        // work such as HTTP calls can post back. 10 seconds gives 200 steps.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked again so a condition met on the last step still reports true.
        return done.getAsBoolean();
    }

    /** Launches as on Android 9, and answers the permission request with grants. */
    private LauncherActivity launchOnAndroidP(int... grants) {
        // SDK_INT must be set before the launch so the activity reads 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        LauncherActivity launched = launch(app, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(launched).getLastRequestedPermission();
        // With grants, the test expects all of GATED to have been requested with request code 0.
        if (grants.length > 0) {
            assertArrayEquals(GATED, asked.requestedPermissions);
            assertEquals(0, asked.requestCode);
            // Pops one started activity recorded before the answer, so opensMain sees only what
            // follows it.
            shadowOf(launched).getNextStartedActivity();
            // grants line up with GATED by index.
            launched.onRequestPermissionsResult(0, GATED, grants);
        } else {
            // Without grants, the test expects no request at all, as when the permissions are
            // already held.
            assertNull(asked);
        }
        return launched;
    }

    private void laterRun() {
        // Writes the same flag the first-run test shows the launcher storing, so the next launch
        // acts as a later run.
        app.getSharedPreferences("FirstDownload", Context.MODE_PRIVATE).edit().putBoolean("FirstDownload", false).commit();
    }

    /** Runs the main looper until the launcher starts an activity; true when that is MainActivity. */
    private static boolean opensMain(LauncherActivity activity) throws InterruptedException {
        // peek leaves the intent in place, and the next line pops it.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // False when nothing was started in time or another activity was.
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    /** Clicks the update dialog's button, which opens MainActivity and finishes the launcher. */
    private ShadowDownloadManager click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        assertTrue(opensMain(activity));
        // Either button is expected to finish the launcher after opening MainActivity.
        assertTrue(activity.isFinishing());
        // The caller counts the download requests through this shadow.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private AlertDialog updateDialog(String versionData) throws Exception {
        server = new AppServer(versionData);
        laterRun();
        activity = launch(app, 0);
        // Fails the test if no dialog appears within 10 s.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null, 10));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchPostsTheUsageLogAndOpensMain() throws Exception {
        server = new AppServer(null);
        LauncherActivity activity = launch(app, 0);
        // Exactly one child means the launcher set its own content view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        assertTrue(opensMain(activity));
        assertTrue(activity.isFinishing());
        // One first run posts exactly one log.
        assertEquals(1, server.logs().size());
        Map<String, String> log = server.logs().get(0);
        assertEquals("te", log.get("shopType"));
        assertEquals(Build.BRAND + " " + Build.MODEL, log.get("deviceName"));
        // The expected shape is digits, "_AndroidQ_", then 36 hex digits and dashes, the length of
        // a UUID string.
        assertTrue(log.get("mac"), log.get("mac").matches("\\d+_AndroidQ_[0-9a-f-]{36}"));
        // The default of true means false proves the launcher stored the flag.
        assertFalse(app.getSharedPreferences("FirstDownload", Context.MODE_PRIVATE).getBoolean("FirstDownload", true));
    }

    @Test
    public void firstLaunchOpensMainWhenTheLogIsNotTaken() throws Exception {
        // No server is started, so the log post fails; the launcher is still expected to open
        // MainActivity.
        LauncherActivity activity = launch(app, 0);
        assertTrue(opensMain(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchBroughtToFrontFinishesAtOnceAndSendsNothing() throws Exception {
        server = new AppServer(null);
        LauncherActivity activity = launch(app, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // A brought-to-front launch finishes during setup itself.
        assertTrue(activity.isFinishing());
        // Gives any stray request 500 ms of real time before checking that none arrived.
        Thread.sleep(500);
        assertTrue(server.logs().isEmpty());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndLaterOpensMain() throws Exception {
        AlertDialog dialog = updateDialog(NEWER);
        assertEquals("示例应用又更新咯！", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("修复问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so the user must pick a button.
        assertFalse(shadowOf(dialog).isCancelable());
        // The negative button is "later", so no download is queued.
        assertEquals(0, click(dialog, DialogInterface.BUTTON_NEGATIVE).getRequestCount());
    }

    @Test
    public void updateNowDownloadsTheOfferedApkAndOpensMain() throws Exception {
        // data given as a JSON string holding the object
        AlertDialog dialog = updateDialog(org.json.JSONObject.quote(NEWER));
        ShadowDownloadManager downloads = click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Exactly one request, carrying NEWER's url, the app title and upContent as its
        // description.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://manager.appserver.example/app.apk", shadowOf(request).getUri().toString());
        assertEquals("示例应用", shadowOf(request).getTitle().toString());
        assertEquals("修复问题", shadowOf(request).getDescription().toString());
    }

    @Test
    public void installedVersionOpensMainWithoutDialog() throws Exception {
        // A versionCode equal to the installed one shows no dialog.
        server = new AppServer(SAME);
        laterRun();
        LauncherActivity activity = launch(app, 0);
        assertTrue(opensMain(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedUpdateCheckOpensMainWithoutDialog() throws Exception {
        laterRun();
        assertTrue(opensMain(launch(app, 0))); // no server
        server = new AppServer(null); // 404
        assertTrue(opensMain(launch(app, 0)));
        // Stopped before the next server binds the same port.
        server.stop();
        server = new AppServer("{}"); // data without versionCode
        assertTrue(opensMain(launch(app, 0)));
        // Checks that none of the three failed checks left a dialog behind.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void beforeAndroid10TheGateAsksThenFirstRunPostsTheLog() throws Exception {
        server = new AppServer(null);
        // Three zeros are three PERMISSION_GRANTED answers, since that constant is 0.
        LauncherActivity activity = launchOnAndroidP(0, 0, 0);
        assertTrue(opensMain(activity));
        assertEquals(1, server.logs().size());
        // On SDK 28 the log's mac field carries _AndroidP_ in place of _AndroidQ_.
        assertTrue(server.logs().get(0).get("mac").contains("_AndroidP_"));
    }

    @Test
    public void beforeAndroid10LaterRunChecksForUpdate() throws Exception {
        server = new AppServer(SAME);
        laterRun();
        LauncherActivity activity = launchOnAndroidP(0, 0, 0);
        assertTrue(opensMain(activity));
    }

    @Test
    public void beforeAndroid10OneDenialStopsTheLaunch() throws Exception {
        server = new AppServer(null);
        // The middle answer, ACCESS_FINE_LOCATION, is denied.
        LauncherActivity activity = launchOnAndroidP(PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // A condition that never holds just runs the looper for 2 s, 40 steps.
        runUntil(() -> false, 2);
        // Nothing started and no log means the launch stopped at the denial.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.logs().isEmpty());
    }

    @Test
    public void beforeAndroid10HeldPermissionsAskNothing() throws Exception {
        server = new AppServer(null);
        // Held up front, so launchOnAndroidP() with no grants expects no permission request.
        shadowOf(app).grantPermissions(GATED);
        LauncherActivity activity = launchOnAndroidP();
        assertTrue(opensMain(activity));
        assertEquals(1, server.logs().size());
    }
}
