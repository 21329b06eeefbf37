package com.dalrania.perfectlauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches MainActivity under Robolectric, the device here, against the update server
 * stand-in, grants the storage permission when the app asks for it, waits for the splash to pop
 * itself and saves a screenshot of the whole screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Device.launchPastSplash("com.google.android.packageinstaller");
        Device.idle(1000);
        File screenshot = new File("target/start.png");
        Device.screenshot(activity, screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
