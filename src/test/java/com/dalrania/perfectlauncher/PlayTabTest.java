/*
 * Checks what selecting the play tab does with the loaded data: it asks to install or update the
 * client, asks to update the game files, or copies the settings and starts the game. The client's
 * presence and version come from Launcher.installClient, the game files from copying STAND_IN/game
 * into the game folder, and the dialogs are answered through Launcher.answerDialog.
 * missingFilesRules calls checkMissingFiles directly and reads FileUtils.targetFiles, the list it
 * refills.
 */
package com.dalrania.perfectlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayTabTest {

    private static MainActivity play() throws Exception {
        MainActivity activity = Launcher.startLoaded();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // Tab 1 is the play tab; 100 ms lets its handling run on the main thread.
        Device.idle(100);
        return activity;
    }

    @Test
    public void clientNotInstalledAsksToInstallIt() throws Exception {
        MainActivity activity = play();
        // No client package is installed, so the install question.
        assertEquals("Игра не установлена!\nЖелаете установить?", Launcher.dialogText(activity));
        Launcher.answerDialog(activity, false);
        assertNull(Launcher.find(activity, ConfirmDialogFragment.class));
        // No: nothing is started and the launcher stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // Selecting the tab again brings the question back.
        Device.idle(100);
        Launcher.answerDialog(activity, true);
        assertEquals("client", Launcher.startedMode(activity));
        // Yes starts the download in client mode and closes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOldClientOrBadFilesAskToUpdate() throws Exception {
        // Version 6 is below client_version 7, so the client update question.
        Launcher.installClient(6);
        MainActivity activity = play();
        assertEquals("Требуется обновление клиента!\nЖелаете обновить?", Launcher.dialogText(activity));
        Launcher.answerDialog(activity, true);
        assertEquals("client", Launcher.startedMode(activity));

        Launcher.installClient(7);
        activity = play();
        // The client is current but no game files are in place, so the files question.
        assertEquals("Требуется обновление файлов игры!\nЖелаете обновить?", Launcher.dialogText(activity));
        Launcher.answerDialog(activity, true);
        assertEquals("files", Launcher.startedMode(activity));
    }

    @Test
    public void allInPlaceCopiesTheSettingsAndStartsTheClient() throws Exception {
        Launcher.installClient(7);
        // Game files copied as served, so nothing is missing.
        Launcher.copy(new File(Launcher.STAND_IN, "game"), Launcher.gameDir());
        MainActivity activity = play();
        assertNull(Launcher.find(activity, ConfirmDialogFragment.class));
        // Expected to be written when the game is started.
        File settings = new File(Launcher.gameDir(), "files/SAMP/settings.ini");
        assertTrue(settings.exists());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.rockstargames.prpcr/com.rockstargames.prpcr.GTASA", launch.getComponent().flattenToString());

        // From here Robolectric fails intents that resolve to no activity, and the client's
        // activity is not declared, so starting the game is expected to end in the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        Device.idle(100);
        assertEquals("Ошибка запуска!\nПереустановите клиент.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFilesRules() throws Exception {
        MainActivity activity = Launcher.startLoaded();
        // Empty game folder: all three files are listed as missing.
        assertFalse(activity.checkMissingFiles());
        assertEquals(3, FileUtils.targetFiles.size());

        Launcher.copy(new File(Launcher.STAND_IN, "game"), Launcher.gameDir());
        assertTrue(activity.checkMissingFiles());

        File userEditable = new File(Launcher.gameDir(), "files/gta_sa.set");
        File gameData = new File(Launcher.gameDir(), "files/data/gta.dat");
        Files.write(userEditable.toPath(), "changed by the user".getBytes());
        Files.write(gameData.toPath(), "damaged".getBytes());
        // A changed gta_sa.set is not counted while a changed gta.dat is, leaving one file to
        // fetch.
        assertFalse(activity.checkMissingFiles());
        assertEquals(1, FileUtils.targetFiles.size());
        assertEquals("gta.dat", FileUtils.targetFiles.get(0).getName());

        userEditable.delete();
        // A missing gta_sa.set is counted, so two files.
        activity.checkMissingFiles();
        assertEquals(2, FileUtils.targetFiles.size());
    }
}
