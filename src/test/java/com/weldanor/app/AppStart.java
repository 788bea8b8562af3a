/*
 * Runs the launcher twice against an AppServer that serves the version data from a file. It prints
 * what a user would see each time, then the usage logs the server received. launchAndShow uses
 * LauncherActivityTest's launch and runUntil: it drives the main looper until the launcher
 * finishes or shows a dialog, then describes that dialog or the activity it opened.
 */
package com.weldanor.app;

import static com.weldanor.app.LauncherActivityTest.launch;
import static com.weldanor.app.LauncherActivityTest.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import appserver.AppServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see README): with the stand-in app server serving the version data of -Dversion.file
 * (stubs/version.json by default), a first launch and a later one, as a user starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A relative path resolves against the JVM's working directory.
        String versionFile = System.getProperty("version.file", "stubs/version.json");
        // The file is read as UTF-8 so its Chinese text survives, and it is served unparsed as the
        // "data" value.
        AppServer server = new AppServer(new String(Files.readAllBytes(Paths.get(versionFile)), StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        // The finally block stops the server even when a launch throws, freeing port 443 for the
        // next run.
        try {
            System.out.println("First launch: " + launchAndShow(app));
            // The same Application keeps the first launch's preferences, so this launch runs as a
            // later one.
            System.out.println("Later launch: " + launchAndShow(app));
            System.out.println("Usage logs the server kept: " + server.logs());
        } finally {
            server.stop();
        }
    }

    /** What a user sees once the launcher has moved on, or after 10 s. */
    private static String launchAndShow(Application app) throws InterruptedException {
        // Clears dialogs recorded so far, so a dialog from the first launch is not taken for one
        // from the second.
        ShadowDialog.reset();
        LauncherActivity activity = launch(app, 0);
        // Stops as soon as either outcome appears, or after 200 steps of 50 ms.
        runUntil(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null, 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            // A support AlertDialog keeps its title in appcompat's alertTitle view, not a platform
            // id.
            return "update dialog \"" + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText()
                    + "\", message \"" + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + "\", buttons [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]";
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null means the launcher started nothing within 10 s, so it is reported as still open.
        return (next != null ? next.getComponent().getClassName() : LauncherActivity.class.getName()) + " is open";
    }
}
