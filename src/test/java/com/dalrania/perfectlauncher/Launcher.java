package com.dalrania.perfectlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Starts the launcher the way a user does, and finds what it shows. */
final class Launcher {

    static File gameDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr");
    }

    static final File STAND_IN = new File("stubs/update-server/www");

    /** Copies a folder of the stand-in's data (its game files, or all of it) into target. */
    static void copy(File from, File target) throws Exception {
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = target.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
    }

    /** The game client as the package installer leaves it. */
    static void installClient(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.rockstargames.prpcr";
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Forgets the loaded data, as a new process would. */
    static void reset() throws Exception {
        FileUtils.initialized = false;
        for (String name : new String[]{"updateThread", "serversChecked", "permissionGranted"}) {
            Field field = SplashFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** A fresh start through the splash, the permission granted when asked. */
    static MainActivity startFresh() throws Exception {
        reset();
        return Device.launchPastSplash(null);
    }

    /** The launcher with its data loaded (loaded once, then kept like the app keeps it). */
    static MainActivity startLoaded() throws Exception {
        if (!FileUtils.initialized) {
            startFresh();
        }
        MainActivity activity = Device.launch(null);
        Device.idle(100);
        return activity;
    }

    static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static String dialogText(MainActivity activity) {
        return ((TextView) find(activity, ConfirmDialogFragment.class).getView().findViewById(R.id.text)).getText().toString();
    }

    /** Taps Да (true) or Нет (false) on the confirm dialog. */
    static void answerDialog(MainActivity activity, boolean yes) {
        find(activity, ConfirmDialogFragment.class).getView().findViewById(yes ? R.id.positive : R.id.negative).performClick();
        Device.idle(100);
    }

    static String startedMode(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName().equals(DownloadActivity.class.getName()) ? intent.getStringExtra("mode") : null;
    }
}
