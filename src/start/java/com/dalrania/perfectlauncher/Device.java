package com.dalrania.perfectlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/**
 * What the device and its user do for the start and the tests (Robolectric is the device here):
 * the package manager's signing certificate and installer, the user's tap on the permission
 * prompt, the passing of time on the main thread, and the screen.
 */
public final class Device {

    /** The bytes this launcher build is signed with; the stand-in's launcher_sign is their SHA-1. */
    public static final String CERTIFICATE = "device signing certificate of this launcher build";

    private static UpdateServer updateServer;

    /** Serves the update server stand-in on loopback and points the app's setting at it. */
    public static UpdateServer updateServer() throws IOException {
        if (updateServer == null) {
            updateServer = new UpdateServer(new File("stubs/update-server/www"), 0);
            System.setProperty("launcher.update_url", updateServer.updateUrl());
        }
        return updateServer;
    }

    /** Signs this launcher build with CERTIFICATE and records who installed it. */
    public static void installLauncher(String installer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{new Signature(CERTIFICATE.getBytes())});
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    public static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** The user launches the launcher. */
    public static MainActivity launch(String installer) throws Exception {
        updateServer();
        installLauncher(installer);
        startProcess();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches it, grants the storage permission when asked and waits for the splash to pop itself. */
    public static MainActivity launchPastSplash(String installer) throws Exception {
        MainActivity activity = launch(installer);
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 10000);
        answerStoragePermission(activity, true);
        idleUntil(() -> FileUtils.initialized && activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(fragment -> fragment instanceof SplashFragment), 60000);
        return activity;
    }

    /** The user's answer to the storage permission prompt, delivered as the framework does. */
    public static void answerStoragePermission(Activity activity, boolean granted) {
        answerStoragePermission(activity, granted, false);
    }

    /** As above; after a first denial the system shows a rationale, after a denial for good none. */
    public static void answerStoragePermission(Activity activity, boolean granted, boolean forGood) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(permissions[0], !granted && !forGood);
        // The answer closes the system's prompt.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).peekNextStartedActivityForResult();
        if (prompt != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(1, permissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Lets real and main-thread time pass together, so background threads' posts run. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + timeoutMillis + " ms");
            }
            idle(20);
        }
    }

    /** Draws the whole window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
