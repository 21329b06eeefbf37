/*
 * The main screen: a four-tab pager driven by a custom tab listener, plus checks on the client app
 * before it is launched. While FileUtils reports it is not initialized, a splash fragment covers
 * the screen and a background thread polls every second; once loading ends, it posts back to the
 * UI thread to offer a launcher update. Choosing the play tab runs showLauncherState, which uses
 * isClientInstalled, isClientUpToDate and checkMissingFiles to either launch the client or put a
 * ConfirmDialogFragment on the back stack that leads to DownloadActivity. The back key is
 * disabled, and dialogs are removed through superOnBackPressed instead.
 */
package com.dalrania.perfectlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.Fade;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the UI thread, so runnables posted from the polling thread run on
     * that thread.
     */
    private Handler uiHandler = null;
    /**
     * Cached result of getSignature; it is filled on the first call and reused, even when it came
     * out empty.
     */
    private String signature = null;

    void animateFragments() {
        // One animation object is started on every matching view.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale);
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            // Only visible fragments have a view to animate; the splash screen is left still.
            if(fragment.isVisible() && !(fragment instanceof SplashFragment)) {
                fragment.getView().startAnimation(anim);
            }
        }
    }

    /**
     * True only when the client package is installed with a nonzero version code equal to
     * client_version in the loaded settings. If the key is missing, the expected value stays 0,
     * which never matches because 0 is rejected. For example, installed 42 with client_version 42
     * gives true, and with 43 gives false.
     */
    boolean isClientUpToDate() {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        long updateVersion = 0;
        try {
            updateVersion = FileUtils.settingsJson.getLong("client_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long currentVersionCode = 0;
        try {
            if (manager != null)
                info = manager.getPackageInfo("com.rockstargames.prpcr", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // A client that is not installed counts as not up to date.
            return false;
        }
        // The version code is read as a long from API 28 on, and from the int field before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(info != null)
                currentVersionCode = info.getLongVersionCode();
        } else {
            if(info != null)
                currentVersionCode = info.versionCode;
        }
        Log.d("launcher", "checkClient -> currentVersionCode " + currentVersionCode + " | updateVersionCode " + updateVersion);
        return currentVersionCode != 0 && currentVersionCode == updateVersion;
    }


    /**
     * Rebuilds FileUtils.targetFiles from scratch on each call, filling it with the entries of
     * FileUtils.sourceFiles that need downloading, and returns true when none do. Paths are
     * resolved under the client's data folder on external storage.
     */
    boolean checkMissingFiles() {
        FileUtils.targetFiles = new ArrayList<>();
        for(ClientFile file : FileUtils.sourceFiles) {
            File localFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/" + file.getPath() );
            // Files the user may change only need to exist; all others must also match the expected size
            if((!localFile.exists() || localFile.length() != file.getSize()) && (!localFile.exists() || (!file.getName().equals("samp_log.txt") && !file.getName().equals("gta_sa.set") && !file.getName().equals("gtasatelem.set") && !file.getName().equals("settings.ini") && !file.getName().equals("GTASAMP10.b") ))) {
                // The condition reduces to: missing, or present with a wrong size and not one of
                // the five listed names. So a settings.ini of any size is kept, a missing one is
                // queued, and a data file of the wrong size is queued.
                FileUtils.targetFiles.add(file);
            }
        }
        Log.d("launcher", "Missing files: " + FileUtils.targetFiles.size());
        return FileUtils.targetFiles.isEmpty();
    }

    /**
     * Returns this app's signing certificates as SHA digests in Base64, computed once and cached
     * in signature. From API 28 the signers come from signingInfo, and before that from the
     * signatures field.
     */
    String getSignature() {
        if(signature == null) {
            StringBuilder builder = new StringBuilder();
            try {
                Signature[] signs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    signs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
                } else {
                    signs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                }
                MessageDigest md = MessageDigest.getInstance("SHA");

                for (Signature s : signs) {
                    // digest() resets the MessageDigest, so each signer is hashed on its own and
                    // the Base64 texts are joined. Base64.DEFAULT ends each text with a newline,
                    // and the trim below removes only the last one.
                    md.update(s.toByteArray());
                    builder.append(new String(Base64.encode(md.digest(), Base64.DEFAULT)));
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                // On failure the builder keeps whatever was appended so far, often nothing, and
                // that text is cached.
                e.printStackTrace();
            }
            signature = builder.toString().trim();
        }
        return signature;
    }

    /**
     * True only when the recorded installer is one of the two listed package names; a null
     * installer gives false.
     */
    boolean isInstalledFromStore() {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * Does the same lookup as isClientUpToDate without the settings comparison: true when the
     * client package is found with a nonzero version code.
     */
    boolean isClientInstalled() {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        long currentVersionCode = 0;
        try {
            if (manager != null)
                info = manager.getPackageInfo("com.rockstargames.prpcr", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(info != null)
                currentVersionCode = info.getLongVersionCode();
        } else {
            if(info != null)
                currentVersionCode = info.versionCode;
        }
        Log.d("launcher", "isClientInstalled -> currentVersionCode " + currentVersionCode);
        return currentVersionCode != 0;
    }

    /**
     * Lets dialogs run the default back handling, which pops the fragment back stack, because
     * onBackPressed here does nothing.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs all three checks first, then acts on the first one that fails, in this order: not
     * installed, outdated, files missing. The first two open DownloadActivity in mode client and
     * the third in mode files; each dialog's yes button starts it and finishes this activity. When
     * all checks pass, the client is launched and the method returns before the dialog code below.
     */
    void showLauncherState() {
        ConfirmDialogFragment dialog;
        int version = Build.VERSION.SDK_INT;
        boolean clientInstalled = isClientInstalled();
        boolean clientUpToDate = isClientUpToDate();
        // Called even when an earlier check fails, so FileUtils.targetFiles is refreshed on every
        // visit to the play tab.
        boolean filesMatch = checkMissingFiles();
        if(!clientInstalled) {
            dialog = ConfirmDialogFragment.FACTORY.create();
            if (version >= Build.VERSION_CODES.LOLLIPOP)
                dialog.setEnterTransition(new Fade());
            dialog.setMessage("Игра не установлена!\nЖелаете установить?");
            dialog.setPositiveButton("Да", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
                    intent.putExtra("mode", "client");
                    startActivity(intent);
                    finish();
                }
            });
        } else if(!clientUpToDate) {
            dialog = ConfirmDialogFragment.FACTORY.create();
            if (version >= Build.VERSION_CODES.LOLLIPOP)
                dialog.setEnterTransition(new Fade());
            dialog.setMessage("Требуется обновление клиента!\nЖелаете обновить?");
            dialog.setPositiveButton("Да", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
                    intent.putExtra("mode", "client");
                    startActivity(intent);
                    finish();
                }
            });
        } else if(!filesMatch) {
            dialog = ConfirmDialogFragment.FACTORY.create();
            if (version >= Build.VERSION_CODES.LOLLIPOP)
                dialog.setEnterTransition(new Fade());
            dialog.setMessage("Требуется обновление файлов игры!\nЖелаете обновить?");
            dialog.setPositiveButton("Да", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
                    intent.putExtra("mode", "files");
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            // A missing settings.ini is restored from the bundled asset before launch.
            File settingsFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini");
            if(!settingsFile.exists()) {
                FileUtils.copyAsset(getApplicationContext().getAssets(), "settings.ini", new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini").toString());
            }
            try {
                // Launches the client's launcher activity by its explicit component. Any failure,
                // such as the activity being absent, shows a long toast near the bottom instead.
                Intent launchIntent = new Intent("com.rockstargames.prpcr");
                launchIntent.setComponent(ComponentName.unflattenFromString("com.rockstargames.prpcr/com.rockstargames.prpcr.GTASA"));
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
            } catch(Exception e) {
                Toast toast = Toast.makeText(MainActivity.this, "Ошибка запуска!\nПереустановите клиент.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM,0,270);
                toast.show();
            }
            return;
        }
        // Shared by the three dialog branches: the no button just closes. The dialog then replaces
        // main_layout and joins the back stack, so superOnBackPressed can remove it.
        dialog.setNegativeButton("Нет", null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_layout, dialog);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Left empty, so the back key closes no dialog, splash screen or activity.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        final ViewPagerWithoutSwipe pager = findViewById(R.id.main_pager_for_fragment);
        pager.setOnTouchListener(null);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

        TabLayout tabLayout = findViewById(R.id.main_tabs);
        tabLayout.setupWithViewPager(pager);

        int tabCount = tabLayout.getTabCount();
        // Replaces each tab's default look with an icon and a label. Positions map to the same
        // four sections as TabsAdapter, and any index past 2 gets the last icon and label.
        for(int i = 0; i < tabCount; i++) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item_layout, tabLayout, false);
            ImageView tabIcon = view.findViewById(R.id.tabIcon);
            tabIcon.setImageResource(i == 0 ? R.drawable.icon_servers : i == 1 ? R.drawable.icon_play : i == 2 ? R.drawable.icon_settings : R.drawable.icon_donate);
            TextView tabText = view.findViewById(R.id.tabText);
            tabText.setText(i == 0 ? "СЕРВЕРА" : i == 1 ? "ИГРАТЬ" : i == 2 ? "НАСТРОЙКИ" : "ДОНАТ");
            tabText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorLight));
            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(view);
        }
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale);
        // Removes the listener that setupWithViewPager added, so only the one below controls
        // paging.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabText = tab.getCustomView().findViewById(R.id.tabText);
                tabText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorLight));
            }

            // Does not call super, so the pager moves only where it is told to here. The play tab
            // never changes the page and runs showLauncherState instead; tab 3 changes the page
            // without the fragment animation.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Objects.requireNonNull(tab.getCustomView()).startAnimation(anim);
                TextView tabText = tab.getCustomView().findViewById(R.id.tabText);
                tabText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite));
                if(tab.getPosition() == 1) {
                    showLauncherState();
                } else if(tab.getPosition() != 3) {
                    pager.setCurrentItem(tab.getPosition(), false);
                    animateFragments();
                } else {
                    pager.setCurrentItem(tab.getPosition(), false);
                }

            }

            // Repeats the selection logic, so tapping the play tab again rechecks the client.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }

        });

        // Posted so it runs after the tabs are laid out. Selecting tab 0 fires onTabSelected or,
        // if that tab was already selected, onTabReselected, which calls it.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(((TabLayout) findViewById(R.id.main_tabs)).getTabAt(0)).select();
            }
        });

        Log.e("launcher", "Sign: " + getSignature());

        // While FileUtils is not yet initialized, a splash fragment covers main_layout and is
        // added to the back stack.
        if(!FileUtils.initialized) {
            Fragment fragment = SplashFragment.factory.newInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                fragment.setEnterTransition(new Fade());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_layout, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls once a second with no limit, so the thread runs until
                // FileUtils.initialized becomes true.
                while (!FileUtils.initialized) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                uiHandler.post(new Runnable() { @Override public void run() { //loaded
                    try {
                        long version = FileUtils.settingsJson.getLong("launcher_version");
                        String sign = FileUtils.settingsJson.getString("launcher_sign");
                        // The update offer appears only when launcher_version in the settings is
                        // above 19, launcher_sign equals this app's signature, and the installer
                        // is not one of the listed ones. A missing key throws JSONException, and
                        // then no dialog is shown.
                        if(version > 19 && sign.equals(getSignature()) && !isInstalledFromStore()) {
                            final ConfirmDialogFragment dialog = ConfirmDialogFragment.FACTORY.create();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                dialog.setEnterTransition(new Fade());
                            dialog.setMessage("Требуется обновление лаунчера!\nЖелаете обновить?");
                            dialog.setPositiveButton("Да", new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
                                    intent.putExtra("mode", "launcher");
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            dialog.setNegativeButton("Нет", null);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.main_layout, dialog);
                            transaction.addToBackStack(null);
                            // The user may have left the launcher before the data loaded.
                            transaction.commitAllowingStateLoss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }});
            }
        }).start();
    }

    /**
     * Passes the result on to every fragment in the manager, so each one receives all request
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Supplies the four pages. Position 1 also gets a servers page, and its tab never moves the
     * pager there.
     */
    public final class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 3 also yields a servers page, though getCount limits
            // positions to 0 to 3.
            return (position == 0) ? ServersFragment.factory.newInstance() : (position == 1) ? ServersFragment.factory.newInstance() : (position == 2) ? SettingsFragment.factory.newInstance() : (position == 3) ? WebFragment.FACTORY.create() : ServersFragment.factory.newInstance();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return (position == 0) ? "СЕРВЕРА" : (position == 1) ? "ИГРАТЬ" : (position == 2) ? "НАСТРОЙКИ" : (position == 3) ? "ДОНАТ" : "НЕИЗВЕСТНО";
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
