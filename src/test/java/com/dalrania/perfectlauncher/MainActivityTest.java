/*
 * Checks MainActivity from its first screen through the splash: the four tabs, the data load, the
 * storage permission flow, retries of a failed load, the launcher update prompt and lifecycle
 * changes during the splash. The loaded data lives in static fields of FileUtils and
 * SplashFragment, so tests that need a new load call Launcher.reset first, and tests that change
 * FileUtils.settingsJson work on a copy and put the original back in finally. Time moves through
 * Device.idle, which sleeps for real and then runs the main looper, so background loads can post
 * their results.
 */
package com.dalrania.perfectlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsUnderTheSplash() throws Exception {
        // Clears the loaded state so the splash is shown; the permission prompt is left
        // unanswered, so the splash stays.
        Launcher.reset();
        MainActivity activity = Device.launch(null);
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        String[] labels = {"СЕРВЕРА", "ИГРАТЬ", "НАСТРОЙКИ", "ДОНАТ"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tabText)).getText().toString());
        }
        assertNotNull(Launcher.find(activity, SplashFragment.class));
    }

    @Test
    public void splashLoadsTheDataThenPopsItself() throws Exception {
        MainActivity activity = Launcher.startFresh();
        // Extra time after the splash has gone so the fragments can show the loaded data.
        Device.idle(500);
        assertNull(Launcher.find(activity, SplashFragment.class));
        // Values from the update server's data: three files, the first gta_sa.set, and client
        // version 7.
        assertEquals(3, FileUtils.sourceFiles.size());
        assertEquals("files/gta_sa.set", FileUtils.sourceFiles.get(0).getPath());
        assertEquals(7, FileUtils.settingsJson.getLong("client_version"));
        TextView online = Launcher.find(activity, ServersFragment.class).getView().findViewById(R.id.online1);
        assertEquals("Онлайн: 421/1000", online.getText().toString());
        TextView name = Launcher.find(activity, ServersFragment.class).getView().findViewById(R.id.name_normal2);
        assertEquals("Perfect Blue", name.getText().toString());
        // The test expects this log line from the token request during the load.
        assertTrue(ShadowLog.getLogsForTag("Launcher").stream().anyMatch(log -> log.msg.equals("Fetching FCM registration token failed")));

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        int white = ContextCompat.getColor(activity, R.color.colorWhite);
        // Tab 0 is selected at start and drawn white; an unselected tab, here tab 3, uses
        // colorLight.
        assertEquals(white, ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tabText)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.colorLight), ((TextView) tabs.getTabAt(3).getCustomView().findViewById(R.id.tabText)).getCurrentTextColor());

        // Back on the main screen is expected to leave the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedPermissionIsAskedAgainAndTheSplashWaits() throws Exception {
        Launcher.reset();
        MainActivity activity = Device.launch(null);
        Device.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 10000);
        // A first denial, not for good: the rationale flag is set, so the app may ask again.
        Device.answerStoragePermission(activity, false);
        // Within 6.5 seconds the test expects two Permission is revoked log lines, the data still
        // unloaded and the splash still shown.
        Device.idle(6500);
        assertEquals(2, ShadowLog.getLogsForTag("Launcher").stream().filter(log -> log.msg.equals("Permission is revoked")).count());
        assertFalse(FileUtils.initialized);
        assertNotNull(Launcher.find(activity, SplashFragment.class));
        // Clears the recorded request, so the check below only sees a request made after the
        // denial for good.
        ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        // Denied for good: no rationale is set, and the app is expected not to ask again.
        Device.answerStoragePermission(activity, false, true);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Granting afterwards must still let the load finish.
        Device.answerStoragePermission(activity, true);
        Device.idleUntil(() -> FileUtils.initialized, 10000);
    }

    @Test
    public void aFailedLoadIsLoggedAndRetriedUntilItSucceeds() throws Exception {
        File data = Files.createTempDirectory("stand-in").toFile();
        Launcher.copy(Launcher.STAND_IN, data);
        File update = new File(data, "update.json");
        String served = new String(Files.readAllBytes(update.toPath()), "UTF-8");
        // Renames the shop_url key in the served update.json so the load fails while the file is
        // in this form; the original text is kept in served.
        Files.write(update.toPath(), served.replace("\"shop_url\"", "\"no_shop_url\"").getBytes("UTF-8"));
        // Creates the shared server first: Device.launch calls updateServer, which sets
        // launcher.update_url only when it creates the server, so creating it here keeps that call
        // from overwriting the URL set two lines below.
        Device.updateServer();
        // A second server on a free port, serving the edited copy.
        UpdateServer server = new UpdateServer(data, 0);
        System.setProperty("launcher.update_url", server.updateUrl());
        try {
            Launcher.reset();
            MainActivity activity = Device.launch(null);
            // Grants without waiting for the request, so the load can go ahead.
            Device.answerStoragePermission(activity, true);
            Device.idleUntil(() -> ShadowLog.getLogsForTag("Launcher").stream().anyMatch(log -> log.msg.startsWith("Error check servers!")), 10000);
            // Restores the original update.json; the next retry is expected to succeed and find
            // shop_url.
            Files.write(update.toPath(), served.getBytes("UTF-8"));
            Device.idleUntil(() -> FileUtils.initialized && Launcher.find(activity, SplashFragment.class) == null, 20000);
            assertTrue(FileUtils.settingsJson.has("shop_url"));
        } finally {
            server.stop();
            // Points the app back at the shared server and forgets the loaded data, so later tests
            // load the unedited data.
            System.setProperty("launcher.update_url", Device.updateServer().updateUrl());
            Launcher.reset();
        }
    }

    @Test
    public void launcherUpdatePromptNeedsANewerVersionThisSignatureAndNoStore() throws Exception {
        Launcher.startLoaded();
        // The loaded settings, put back in finally so later tests see them unchanged.
        JSONObject served = FileUtils.settingsJson;
        try {
            // A copy through toString with launcher_version 20, so the puts below change only the
            // copy.
            FileUtils.settingsJson = new JSONObject(served.toString()).put("launcher_version", 20);
            // Installed by the package installer rather than a store, and signed with
            // Device.CERTIFICATE, so the prompt is expected.
            MainActivity activity = Device.launch("com.google.android.packageinstaller");
            Device.idle(300);
            assertEquals("Требуется обновление лаунчера!\nЖелаете обновить?", Launcher.dialogText(activity));
            Launcher.answerDialog(activity, true);
            // Yes starts DownloadActivity in launcher mode.
            assertEquals("launcher", Launcher.startedMode(activity));

            // Installed by the Play Store's package: no prompt expected.
            assertNull(Launcher.find(startAndWait("com.android.vending"), ConfirmDialogFragment.class));
            FileUtils.settingsJson.put("launcher_version", 19);
            // With version 19 and no installer the test expects no prompt.
            assertNull(Launcher.find(startAndWait(null), ConfirmDialogFragment.class));
            // Back to version 20 but with a launcher_sign that does not match this build's
            // signature: no prompt.
            FileUtils.settingsJson.put("launcher_version", 20).put("launcher_sign", "another signature");
            assertNull(Launcher.find(startAndWait(null), ConfirmDialogFragment.class));
        } finally {
            FileUtils.settingsJson = served;
        }
    }

    @Test
    public void leavingBeforeTheDataIsLoadedStillGetsTheUpdatePrompt() throws Exception {
        Launcher.startLoaded();
        JSONObject served = FileUtils.settingsJson;
        try {
            FileUtils.settingsJson = new JSONObject(served.toString()).put("launcher_version", 20);
            // Marks the data unloaded so this launch goes through the splash again.
            FileUtils.initialized = false;
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Takes the activity to the background and saves its state before the load ends.
            controller.pause().stop().saveInstanceState(new Bundle());
            Device.idleUntil(() -> FileUtils.initialized, 10000);
            // Extra time after the load so the dialog can be shown.
            Device.idle(1500);
            // The prompt is expected on the stopped activity all the same.
            assertEquals("Требуется обновление лаунчера!\nЖелаете обновить?", Launcher.dialogText(controller.get()));
        } finally {
            FileUtils.settingsJson = served;
        }
    }

    @Test
    public void turningTheDeviceDuringTheSplashStillEndsIt() throws Exception {
        Launcher.startLoaded();
        FileUtils.initialized = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreates the activity while the splash is still loading, as a rotation does.
        controller.recreate();
        Device.idleUntil(() -> FileUtils.initialized && Launcher.find(controller.get(), SplashFragment.class) == null, 20000);
        Device.idle(300);
        // The splash must be gone from the new activity, which must not be finishing.
        assertNull(Launcher.find(controller.get(), SplashFragment.class));
        assertFalse(controller.get().isFinishing());
    }

    /**
     * Launches with the given installer and leaves 300 ms for a prompt to appear.
     */
    private static MainActivity startAndWait(String installer) throws Exception {
        MainActivity activity = Device.launch(installer);
        Device.idle(300);
        return activity;
    }
}
