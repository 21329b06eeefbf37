/*
 * Drives DownloadActivity in each of its three modes, files, client and launcher, against the
 * update server data, and checks what lands in the game folder and in the launcher's own folder.
 * Each test first loads the launcher data through Launcher.startLoaded, then sets
 * FileUtils.targetFiles, the list the activity is expected to fetch, and starts the activity with
 * a mode extra. The end of a run is found by polling Robolectric's record of started activities:
 * MainActivity for the files and client modes, an install prompt for the APK steps. The helpers
 * take the intents they find, so a later wait only sees what was started after it.
 */
package com.dalrania.perfectlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private static DownloadActivity download(String mode) {
        // A new process: FileProvider's cached roots belong to the previous test's storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The mode extra selects the work; these tests use files, client and launcher.
        Intent intent = new Intent().putExtra("mode", mode);
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    private static File launcherDir() {
        // The launcher's own external data folder, where the tests expect the downloaded APKs and
        // cache1.zip; the game's folder is Launcher.gameDir instead.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrania.perfectlauncher");
    }

    private static void waitForMainActivity(DownloadActivity activity) {
        // getNextStartedActivity removes each intent it returns, so every poll discards one
        // started activity until MainActivity turns up; the wait fails after 20 seconds.
        Device.idleUntil(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
        }, 20000);
    }

    private static Intent waitForInstallPrompt(DownloadActivity activity) {
        // Peeks while waiting so the prompt stays recorded, then takes it, so a following call
        // waits for a new prompt rather than finding this one again.
        Device.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void filesModeDownloadsEveryTargetFile() throws Exception {
        Launcher.startLoaded();
        // A copy, so the activity can drain targetFiles while sourceFiles still holds all three
        // files for the checks below.
        FileUtils.targetFiles = new ArrayList<>(FileUtils.sourceFiles);
        DownloadActivity activity = download("files");
        waitForMainActivity(activity);
        for (ClientFile file : FileUtils.sourceFiles) {
            // Each downloaded file must have exactly the size the list declares.
            assertEquals(file.getSize(), new File(Launcher.gameDir(), file.getPath()).length());
        }
        assertTrue(FileUtils.targetFiles.isEmpty());
    }

    @Test
    public void fiveHundredMebibytesOrMoreComeAsArchives() throws Exception {
        Launcher.startLoaded();
        File stale = new File(Launcher.gameDir(), "files/stale.txt");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes());
        // Index 2 is the game data file; the runs below reuse its name, path and URL and vary only
        // the declared size around the threshold.
        ClientFile gameData = FileUtils.sourceFiles.get(2);
        // 500 MiB: 500 × 1024 × 1024 = 524,288,000 bytes.
        long limit = 500L * 1024L * 1024L;

        // One byte below the threshold: the stale file must survive and gta.dat must arrive, the
        // file-by-file case.
        FileUtils.targetFiles = new ArrayList<>(Collections.singletonList(new ClientFile(gameData.getName(), limit - 1, gameData.getPath(), gameData.getUrl())));
        waitForMainActivity(download("files"));
        assertTrue(stale.exists());
        assertTrue(new File(Launcher.gameDir(), "files/data/gta.dat").exists());

        // At exactly the threshold the test expects the archive case: the stale file is gone,
        // samp.dat, which is not in the list, is present, and no cache1.zip is left in the
        // launcher folder.
        FileUtils.targetFiles = new ArrayList<>(Collections.singletonList(new ClientFile(gameData.getName(), limit, gameData.getPath(), gameData.getUrl())));
        waitForMainActivity(download("files"));
        assertFalse(stale.exists());
        assertTrue(new File(Launcher.gameDir(), "files/SAMP/samp.dat").exists());
        assertFalse(new File(launcherDir(), "cache1.zip").exists());

        byte[] archive = Files.readAllBytes(new File(Launcher.STAND_IN, "cache1.zip").toPath());
        // Leaves only the first 100 bytes of the archive in the launcher folder before the next
        // run; after it the test expects cache1.zip to still be there.
        Files.write(new File(launcherDir(), "cache1.zip").toPath(), Arrays.copyOf(archive, 100));
        FileUtils.targetFiles = new ArrayList<>(Collections.singletonList(new ClientFile(gameData.getName(), limit, gameData.getPath(), gameData.getUrl())));
        waitForMainActivity(download("files"));
        assertTrue(new File(launcherDir(), "cache1.zip").exists());
    }

    @Test
    public void anArchiveEntryOutsideTheGameFolderIsRefused() throws Exception {
        Launcher.startLoaded();
        launcherDir().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(launcherDir(), "cache1.zip")))) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("outside".getBytes());
            zip.closeEntry();
        }
        // 600 MiB is over the 500 MiB threshold, so the test relies on the archive case reading
        // the cache1.zip written above.
        FileUtils.targetFiles = new ArrayList<>(Collections.singletonList(new ClientFile("big", 600L * 1024L * 1024L, "files/big", "unused")));
        waitForMainActivity(download("files"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/escaped.txt").exists());
    }

    @Test
    public void clientModeInstallsTheClientUntilItsVersionMatches() throws Exception {
        Launcher.startLoaded();
        FileUtils.targetFiles = new ArrayList<>(FileUtils.sourceFiles);
        DownloadActivity activity = download("client");
        // Both the client APK and the game files are expected before the prompt, which must be a
        // view intent on a content URI from the app's FileProvider authority.
        Intent prompt = waitForInstallPrompt(activity);
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertEquals("content", prompt.getData().getScheme());
        assertEquals("com.dalrania.perfectlauncher.contentprovider", prompt.getData().getAuthority());
        assertTrue(new File(launcherDir(), "perfect_client.apk").exists());
        assertTrue(new File(Launcher.gameDir(), "files/data/gta.dat").exists());

        // Cancelling leaves the client uninstalled, and the test expects the prompt to come again.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        prompt = waitForInstallPrompt(activity);
        // Version 7 matches client_version in the loaded settings, so the OK that follows is
        // expected to end in MainActivity.
        Launcher.installClient(7);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        waitForMainActivity(activity);
    }

    @Test
    public void launcherModeInstallsTheLauncher() throws Exception {
        Launcher.startLoaded();
        DownloadActivity activity = download("launcher");
        Intent prompt = waitForInstallPrompt(activity);
        assertTrue(new File(launcherDir(), "perfect_launcher.apk").exists());
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        // After OK in launcher mode no second prompt may appear within 300 ms.
        Device.idle(300);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aFailedDownloadWaitsForTheConnectionAndTriesAgain() throws Exception {
        Launcher.startLoaded();
        // An empty temporary folder served by its own UpdateServer on a free port (0), so late.dat
        // is missing at first and its download fails.
        File data = Files.createTempDirectory("stand-in").toFile();
        UpdateServer server = new UpdateServer(data, 0);
        try {
            FileUtils.targetFiles = new ArrayList<>(Collections.singletonList(new ClientFile("late.dat", 4, "files/late.dat", server.baseUrl() + "/late.dat")));
            DownloadActivity activity = download("files");
            TextView status = activity.findViewById(R.id.status);
            // Waits for the status line the activity shows while it waits for a connection.
            Device.idleUntil(() -> status.getText().toString().equals("Ожидаем подключение к интернету"), 10000);
            // Writing the file lets a later retry succeed; its 4 bytes match the declared size of
            // 4.
            Files.write(new File(data, "late.dat").toPath(), "late".getBytes());
            waitForMainActivity(activity);
            assertEquals(4, new File(Launcher.gameDir(), "files/late.dat").length());
        } finally {
            // Stops this test's server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void formatBytes() {
        // get() without setup runs no lifecycle, so no download starts and only the formatter is
        // used.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).get();
        // The expected strings use decimal units with one decimal: 1500 / 1000 = 1.5 kB, and
        // 524,288,000 / 1,000,000 = 524.288, shown as 524.3 MB.
        assertEquals("999 B", activity.formatBytes(999));
        assertEquals("1.5 kB", activity.formatBytes(1500));
        assertEquals("524.3 MB", activity.formatBytes(500L * 1024L * 1024L));
    }
}
