/*
 * Static helpers and state shared across screens: recursive deletion, text reading, and copying
 * bundled assets to disk, plus global file lists and per-server values that other classes read and
 * write directly. The copy helpers report failure through a boolean or IOException and never close
 * streams they did not open.
 */
package com.dalrania.perfectlauncher;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class FileUtils {

    /**
     * sourceFiles is the full list; SettingsFragment copies it into a fresh targetFiles list
     * before starting a full data reinstall.
     */
    public static ArrayList<ClientFile> sourceFiles;
    public static ArrayList<ClientFile> targetFiles;

    public static JSONObject settingsJson;

    // Per-server values shown on the servers screen
    public static int[] onlineCounts = new int[2];
    /**
     * Parallel to onlineCounts: index 0 and 1 each describe one server row, and entries stay null
     * until assigned, which ServersFragment would print as the text "null".
     */
    public static String[] serverNames = new String[2];
    public static String[] serverLabels = new String[2];

    public static boolean initialized;

    /**
     * Children go first because File.delete fails on a non-empty directory; a failed delete is
     * ignored, not reported.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File children : file.listFiles()) {
                deleteRecursively(children);
            }
        }
        file.delete();
    }

    /**
     * Lines are re-joined with '\n' after each one, so CRLF input becomes LF and a non-empty
     * result always ends in a newline; on a read error the text gathered so far is returned, and
     * an empty stream gives "".
     */
    public static String readStream(InputStream is) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(isr, 8192);
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append('\n');

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath) {
        try (InputStream in = assetManager.open(fromAssetPath)) {
            // createNewFile just returns false if the file exists; the FileOutputStream below then
            // truncates it, so the asset always replaces old content, and a missing parent
            // directory makes this return false.
            new File(toPath).createNewFile();
            try (OutputStream out = new FileOutputStream(toPath)) {
                copyStream(in, out);
                out.flush();
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed, so the caller
     * keeps ownership.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

}
