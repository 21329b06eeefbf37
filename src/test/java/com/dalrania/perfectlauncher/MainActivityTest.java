package com.dalrania.perfectlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsUnderTheSplash() throws Exception {
        Launcher.reset();
        MainActivity activity = Launcher.start(null);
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
        Device.idle(500);
        assertNull(Launcher.find(activity, SplashFragment.class));
        assertEquals(3, FileUtils.sourceFiles.size());
        assertEquals("files/SAMP/settings.ini", FileUtils.sourceFiles.get(0).getPath());
        assertEquals(7, FileUtils.settingsJson.getLong("client_version"));
        TextView online = Launcher.find(activity, ServersFragment.class).getView().findViewById(R.id.online1);
        assertEquals("Онлайн: 421/1000", online.getText().toString());
        TextView name = Launcher.find(activity, ServersFragment.class).getView().findViewById(R.id.name_normal2);
        assertEquals("Perfect Blue", name.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Launcher").stream().anyMatch(log -> log.msg.equals("Fetching FCM registration token failed")));

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        int white = ContextCompat.getColor(activity, R.color.colorWhite);
        assertEquals(white, ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tabText)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.colorLight), ((TextView) tabs.getTabAt(3).getCustomView().findViewById(R.id.tabText)).getCurrentTextColor());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedPermissionIsAskedAgainAndTheSplashWaits() throws Exception {
        Launcher.reset();
        MainActivity activity = Launcher.start(null);
        Device.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 10000);
        Device.answerStoragePermission(activity, false);
        Device.idle(6500);
        assertEquals(2, ShadowLog.getLogsForTag("Launcher").stream().filter(log -> log.msg.equals("Permission is revoked")).count());
        assertFalse(FileUtils.initialized);
        assertNotNull(Launcher.find(activity, SplashFragment.class));
        Device.answerStoragePermission(activity, true);
        Device.idleUntil(() -> FileUtils.initialized, 10000);
    }
}
