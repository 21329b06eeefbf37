/*
 * Shows a splash screen that fills a progress bar over about five seconds, then waits until two
 * static flags are both set. A background check sets one flag after downloading the launcher
 * settings, the file list and the server details. The other is set when write-storage permission
 * is found or granted. The first check thread is kept in a static field and started only once per
 * process, so a rebuilt splash reuses the running check and its flags. Once both flags hold, the
 * UI thread marks FileUtils as initialized and calls the activity's superOnBackPressed.
 */
package com.dalrania.perfectlauncher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends Fragment {
    /**
     * Created in onCreateView on the UI thread, so runnables posted from the worker threads run
     * there and may touch views.
     */
    private Handler handler;
    private FragmentManager fragmentManager;

    /**
     * Static so that the first server-check thread survives a rebuilt fragment and a second copy
     * of the splash does not start another.
     */
    private static Thread updateThread;
    /**
     * Set only by a successful checkServers pass; static, so a splash rebuilt later still sees it.
     */
    private static boolean serversChecked;
    private static boolean permissionGranted;

    /**
     * Shared factory; newInstance is the way the splash gets built with an empty arguments bundle.
     */
    public static final Factory factory = new Factory();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_splash, container, false);

        handler = new Handler();
        Context context = getContext();
        Objects.requireNonNull(context);
        // The host must be a MainActivity, or this cast throws; its fragment manager is kept so
        // checkServers can find the servers screen.
        fragmentManager = ((MainActivity) context).getSupportFragmentManager();

        // The token is only logged as received or failed; its value is not stored here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("Launcher", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                Log.d("Launcher", "Token received");
            }
        });
        Runnable doWork = new Runnable() {
            public void run() {
                // 1000 steps of about 5 ms each give the bar a minimum of roughly five seconds,
                // and every step posts the current progress to the UI thread.
                while (progress < 1000) {
                    progress++;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            ((ProgressBar) view.findViewById(R.id.progressBar)).setProgress(progress);
                        }
                    });
                }
                // Wait until the server data is loaded and the storage permission is granted
                try {
                    // After a 200 ms pause the thread polls both flags every 100 ms and switches
                    // the bar to indeterminate while it waits.
                    Thread.sleep(200);
                    while (!(serversChecked && permissionGranted)) {
                        handler.post(new Runnable() {
                            public void run() {
                                ((ProgressBar) view.findViewById(R.id.progressBar)).setIndeterminate(true);
                            }
                        });
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait: the same polling restarts here with
                    // sleep interrupts swallowed, so the splash still moves on only when both
                    // flags are true.
                    e.printStackTrace();
                    while (!(serversChecked && permissionGranted)) {
                        handler.post(new Runnable() {
                            public void run() {
                                ((ProgressBar) view.findViewById(R.id.progressBar)).setIndeterminate(true);
                            }
                        });
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // The final step runs on the UI thread because it reaches the fragment and its
                // activity.
                handler.post(new Runnable() {
                    public void run() {
                        // A splash that was rebuilt, as on rotation, is detached; the splash
                        // that replaced it ends the wait instead.
                        if (!isAdded()) return;
                        FileUtils.initialized = true;
                        ((MainActivity) SplashFragment.this.getContext()).superOnBackPressed();
                    }
                });
            }
        };
        Thread splashThread = new Thread(doWork);
        splashThread.start();

        // Only the first splash starts a check; later ones rely on that thread and on its retries.
        if (updateThread == null) {
            Runnable doWorkOther = new Runnable() {
                public void run() {
                    checkServers();
                }
            };
            updateThread = new Thread(doWorkOther);
            updateThread.start();
        }

        // Below Android M, permissions are granted at install, so the flag is set at once;
        // otherwise the request uses code 1 and its answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("Launcher", "Permission is granted");
            permissionGranted = true;
        } else {
            Log.d("Launcher", "Permission is revoked");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This checks the live permission state rather than the result arrays; a denial asks
        // again, unless it is for good (the system would answer at once, without end), so the
        // splash keeps waiting until access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Launcher", "Permission is revoked");
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Log.d("Launcher", "Permission is granted");
            permissionGranted = true;
        }
    }

    /**
     * Incremented by the splash thread and read by the runnables it posts to the UI thread.
     */
    private int progress = 0;

    /**
     * Loads the settings document, then the file list, then each server's name and online count,
     * and sets serversChecked only if every step succeeds. Any exception schedules a full retry
     * from the start.
     */
    void checkServers() {
        try {
            // The address comes from the system property launcher.update_url, with the built-in
            // address as the fallback.
            String updateText = FileUtils.readStream((new URL(System.getProperty("launcher.update_url", "https://launcher.example/update.json"))).openStream());
            // The parsed document is stored before its keys are checked, so a rejected document
            // still stays in FileUtils until a later attempt replaces it.
            FileUtils.settingsJson = new JSONObject(updateText);
            // All nine keys must be present; if any is missing, the code throws the global error
            // below, which leads to a retry.
            if (FileUtils.settingsJson.has("launcher_version") &&
                    FileUtils.settingsJson.has("client_version") &&
                    FileUtils.settingsJson.has("client_url") &&
                    FileUtils.settingsJson.has("launcher_url") &&
                    FileUtils.settingsJson.has("files_list") &&
                    FileUtils.settingsJson.has("servers_list") &&
                    FileUtils.settingsJson.has("cache") &&
                    FileUtils.settingsJson.has("launcher_sign") &&
                    FileUtils.settingsJson.has("shop_url")) {
                String filesText = FileUtils.readStream(new URL(FileUtils.settingsJson.getString("files_list")).openStream());
                JSONObject filesJson = new JSONObject(filesText);
                if (filesJson.has("files")) {
                    JSONArray array = filesJson.getJSONArray("files");
                    // A new list on each attempt means a retry starts from an empty list instead
                    // of adding to entries from a failed pass.
                    FileUtils.sourceFiles = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        ClientFile clientFile = new ClientFile(
                                array.getJSONObject(i).getString("name"),
                                Long.parseLong(array.getJSONObject(i).getString("size")),
                                array.getJSONObject(i).getString("path"),
                                array.getJSONObject(i).getString("url")
                        );
                        FileUtils.sourceFiles.add(clientFile);
                    }
                    String serversText = FileUtils.readStream(new URL(FileUtils.settingsJson.getString("servers_list")).openStream());
                    JSONObject serversJson = new JSONObject(serversText);
                    JSONArray servers = serversJson.getJSONArray("servers");
                    for (int i = 0; i < servers.length(); i++) {
                        JSONObject object = servers.getJSONObject(i);
                        // Server i fills slot i of the shared arrays, which therefore need at
                        // least as many slots as the list has servers.
                        FileUtils.serverNames[i] = object.getString("name_normal");
                        FileUtils.serverLabels[i] = object.getString("name_bold");
                        String onlineUrl = object.getString("online_url");
                        // Each server's online address returns a plain number; line breaks are
                        // removed before parsing, so a body of "42\n" gives 42.
                        FileUtils.onlineCounts[i] = Integer.parseInt(FileUtils.readStream(new URL(onlineUrl).openStream()).replace("\n", ""));
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // Only a visible ServersFragment is refreshed, and it shows slots 0
                            // and 1; if no such screen is visible, nothing is updated here.
                            for (Fragment fragment : fragmentManager.getFragments()) {
                                if (fragment.isVisible() && fragment instanceof ServersFragment) {
                                    View view = fragment.getView();
                                    ((TextView) view.findViewById(R.id.name_normal1)).setText(Html.fromHtml(FileUtils.serverNames[0] + "<b>" + FileUtils.serverLabels[0] + "</b>"));
                                    ((TextView) view.findViewById(R.id.online1)).setText("Онлайн: " + FileUtils.onlineCounts[0] + "/1000");
                                    ((TextView) view.findViewById(R.id.name_normal2)).setText(Html.fromHtml(FileUtils.serverNames[1] + "<b>" + FileUtils.serverLabels[1] + "</b>"));
                                    ((TextView) view.findViewById(R.id.online2)).setText("Онлайн: " + FileUtils.onlineCounts[1] + "/1000");
                                }
                            }
                        }
                    });
                    // Set only after every download has parsed, which lets the splash thread
                    // finish its wait.
                    serversChecked = true;
                    Log.d("Launcher", "Done check servers!");
                    return;
                }
                throw new Exception("Error Files JSON File!");
            }
            throw new Exception("Error Global JSON File!");
        } catch (Exception e) {
            // Every failure, whether network, JSON, number parsing or a missing key, is logged and
            // handled the same way.
            Log.e("Launcher", "Error check servers! " + e.getMessage());
            // Retry in a new thread after a short delay
            try {
                // The failing thread waits three seconds and then starts a new thread that runs
                // the whole check again, so retries go on until one succeeds.
                Thread.sleep(3000);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            Runnable doWorkOther = new Runnable() {
                public void run() {
                    checkServers();
                }
            };
            new Thread(doWorkOther).start();
        }
    }

    public static final class Factory {
        public final SplashFragment newInstance() {
            // Each call builds a new splash with an empty arguments bundle.
            SplashFragment fragment = new SplashFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }
}
