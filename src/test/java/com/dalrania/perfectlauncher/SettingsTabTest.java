/*
 * Robolectric tests for the launcher's settings tab (tab position 2) and donate tab (position 3).
 * Each test either writes settings.ini under Launcher.gameDir() or leaves it missing, then starts
 * a loaded MainActivity and selects a tab. It then checks the widgets against that file, reopening
 * it with Wini after each interaction. The settings file on disk and the static FileUtils fields
 * are the state shared with the app, so the file has to be in place before Launcher.startLoaded()
 * shows the tab.
 */
package com.dalrania.perfectlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.ini4j.Wini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * This is the same relative path the fragment reads and writes, and every stored-value
     * assertion reopens it here instead of trusting the widgets.
     */
    private static File settingsFile() {
        return new File(Launcher.gameDir(), "files/SAMP/settings.ini");
    }

    private static void writeSettings() throws Exception {
        settingsFile().getParentFile().mkdirs();
        // Every value here differs from the bundled defaults (Nick_Name and both switches off, as
        // the missing-file test shows), so a passing check proves the fragment read this file
        // rather than its defaults.
        Files.write(settingsFile().toPath(), "[client]\nname = Player_One\nlauncher_graphic = true\n\n[debug]\ndisplay_fps = true\n".getBytes());
    }

    private static String asset(String name) throws Exception {
        // Reads a bundled asset as text, so a copied file can be compared to it with plain string
        // equality.
        return FileUtils.readStream(RuntimeEnvironment.getApplication().getAssets().open(name));
    }

    private static View tab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(position).select();
        Device.idle(100);
        // Position 2 maps to SettingsFragment and every other position is looked up as a
        // WebFragment, which the donate test at position 3 relies on.
        Class<? extends Fragment> type = position == 2 ? SettingsFragment.class : WebFragment.class;
        return Launcher.find(activity, type).getView();
    }

    @Test
    public void missingSettingsShowDefaultsAndCopyTheBundledFile() throws Exception {
        // Only the folder is made, not the file, so the fragment has to fall back to defaults and,
        // per the last assertion, write out the bundled settings.ini unchanged.
        settingsFile().getParentFile().mkdirs();
        View view = tab(Launcher.startLoaded(), 2);
        assertEquals("Nick_Name", ((EditText) view.findViewById(R.id.nickname)).getText().toString());
        assertFalse(((SwitchCompat) view.findViewById(R.id.highGraphic)).isChecked());
        assertFalse(((SwitchCompat) view.findViewById(R.id.debugFPS)).isChecked());
        assertEquals(asset("settings.ini"), new String(Files.readAllBytes(settingsFile().toPath())));
    }

    @Test
    public void widgetsShowAndStoreTheSettings() throws Exception {
        writeSettings();
        View view = tab(Launcher.startLoaded(), 2);
        EditText nickname = view.findViewById(R.id.nickname);
        SwitchCompat debugFPS = view.findViewById(R.id.debugFPS);
        assertEquals("Player_One", nickname.getText().toString());
        assertTrue(((SwitchCompat) view.findViewById(R.id.highGraphic)).isChecked());
        assertTrue(debugFPS.isChecked());

        // No save click has happened yet, but the name is already in the file, so the field stores
        // on every text change while the button adds the toast.
        nickname.setText("Typed_Name");
        assertEquals("Typed_Name", new Wini(settingsFile()).get("client", "name"));
        // Editing the existing Editable in place and then clicking save checks the button path
        // apart from the plain setText path.
        nickname.getText().replace(0, nickname.length(), "Saved_Name");
        view.findViewById(R.id.save_nickname).performClick();
        assertEquals("Сохранён ник: Saved_Name", ShadowToast.getTextOfLatestToast());
        assertEquals("Saved_Name", new Wini(settingsFile()).get("client", "name"));

        // The switch writes through at once, storing the string false under the debug section.
        debugFPS.setChecked(false);
        assertEquals("false", new Wini(settingsFile()).get("debug", "display_fps"));
    }

    @Test
    public void graphicsSwitchCopiesItsPreset() throws Exception {
        writeSettings();
        SwitchCompat highGraphic = tab(Launcher.startLoaded(), 2).findViewById(R.id.highGraphic);
        File preset = new File(Launcher.gameDir(), "files/gta_sa.set");
        // The file starts with launcher_graphic = true, so unchecking really changes state; each
        // change overwrites files/gta_sa.set with the low or ultra asset and records the choice in
        // settings.ini.
        highGraphic.setChecked(false);
        assertEquals(asset("gta_sa_low.set"), new String(Files.readAllBytes(preset.toPath())));
        assertEquals("false", new Wini(settingsFile()).get("client", "launcher_graphic"));
        highGraphic.setChecked(true);
        assertEquals(asset("gta_sa_ultra.set"), new String(Files.readAllBytes(preset.toPath())));
        assertEquals("true", new Wini(settingsFile()).get("client", "launcher_graphic"));
    }

    @Test
    public void reinstallAndResetAskFirst() throws Exception {
        writeSettings();
        MainActivity activity = Launcher.startLoaded();
        View view = tab(activity, 2);
        // This is cleared so that a null after the cancelled dialog shows no copy started; after
        // confirming, it must equal FileUtils.sourceFiles.
        FileUtils.targetFiles = null;
        view.findViewById(R.id.reinstall_data).performClick();
        Device.idle(100);
        assertEquals("Вы уверены что хотите\nпереустановить все файлы игры?", Launcher.dialogText(activity));
        Launcher.answerDialog(activity, false);
        assertNull(FileUtils.targetFiles);
        // Cancelling must not launch any activity either; confirming launches one whose mode is
        // files for the data button and client for the client button.
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.findViewById(R.id.reinstall_data).performClick();
        Device.idle(100);
        Launcher.answerDialog(activity, true);
        assertEquals(FileUtils.sourceFiles, FileUtils.targetFiles);
        assertEquals("files", Launcher.startedMode(activity));

        view.findViewById(R.id.reinstall_client).performClick();
        Device.idle(100);
        Launcher.answerDialog(activity, true);
        assertEquals("client", Launcher.startedMode(activity));

        view.findViewById(R.id.reset_settings).performClick();
        Device.idle(100);
        assertEquals("Вы уверены что хотите\nсбросить настройки?", Launcher.dialogText(activity));
        Launcher.answerDialog(activity, true);
        // Reset rewrites both sections to the defaults and also refreshes the on-screen nickname,
        // not only the file.
        Wini reset = new Wini(settingsFile());
        assertEquals("Nick_Name", reset.get("client", "name"));
        assertEquals("false", reset.get("debug", "display_fps"));
        assertEquals("Nick_Name", ((EditText) view.findViewById(R.id.nickname)).getText().toString());
        assertEquals("Настройки сброшены!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donateTabLoadsTheShop() throws Exception {
        WebView webView = tab(Launcher.startLoaded(), 3).findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The expected address is the shop_url entry of FileUtils.settingsJson, so the test
        // follows whatever that JSON holds.
        assertEquals(FileUtils.settingsJson.getString("shop_url"), shadowOf(webView).getLastLoadedUrl());
    }
}
