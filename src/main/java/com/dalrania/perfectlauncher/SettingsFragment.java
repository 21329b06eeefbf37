/*
 * Builds the settings screen and keeps its controls in sync with an INI file on external storage,
 * read and rewritten through ini4j's Wini. onCreateView wires every control to a handler first and
 * only then calls loadSettings, so filling the controls fires those handlers. Nickname edits and
 * the two switches each reopen the file, put one key and store it; the reinstall buttons push a
 * ConfirmDialogFragment over main_layout whose "Yes" starts DownloadActivity in a chosen mode and
 * finishes the current activity. Writes are skipped while the file is missing, and loadSettings
 * restores it from the bundled asset.
 */
package com.dalrania.perfectlauncher;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;

import org.ini4j.Wini;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsFragment  extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings,container,false);
        // One scale animation is shared by all buttons and is started on whichever view was
        // tapped.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
        ((ImageView)root.findViewById(R.id.save_nickname)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                try {
                    // The nickname is re-read from the field at press time rather than from the
                    // last text change.
                    String nick = ((EditText)root.findViewById(R.id.nickname)).getText().toString();
                    File settingsFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini");
                    // Without an existing file nothing is written and no toast appears.
                    if (!settingsFile.exists()) return;
                    Wini settings = new Wini(settingsFile);
                    settings.put("client", "name", nick);
                    // store writes the whole file back to the path it was loaded from, so other
                    // sections are kept.
                    settings.store();
                    Toast toast = Toast.makeText(getContext(), "Сохранён ник: " + nick, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 270);
                    toast.show();
                } catch (IOException e) { e.printStackTrace(); }
            }
        });
        ((ImageView)root.findViewById(R.id.reinstall_data)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap animation runs on the surrounding row, not the icon.
                root.findViewById(R.id.layout_reinstall_data).startAnimation(animation);
                ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.FACTORY.create();
                // The Fade transition is passed only on API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    confirmDialogFragment.setEnterTransition(new Fade());
                }
                confirmDialogFragment.setMessage("Вы уверены что хотите\nпереустановить все файлы игры?");
                confirmDialogFragment.setPositiveButton("Да", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new list, so DownloadActivity can work through targetFiles without
                        // changing the sourceFiles list itself; every known file is queued.
                        FileUtils.targetFiles = new ArrayList<>();
                        FileUtils.targetFiles.addAll(FileUtils.sourceFiles);

                        Intent intent = new Intent(getContext(), DownloadActivity.class);
                        // The "mode" extra tells DownloadActivity which job to run: "files" here,
                        // "client" for the client reinstall.
                        intent.putExtra("mode", "files");
                        getActivity().startActivity(intent);
                        // Finishing removes this activity from the stack, so returning from the
                        // download does not land on these settings.
                        getActivity().finish();
                    }
                });
                confirmDialogFragment.setNegativeButton("Нет", null);
                // Back pops the dialog and returns to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, confirmDialogFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        ((ImageView)root.findViewById(R.id.reinstall_client)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.findViewById(R.id.layout_reinstall_client).startAnimation(animation);
                ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.FACTORY.create();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    confirmDialogFragment.setEnterTransition(new Fade());
                }
                confirmDialogFragment.setMessage("Вы уверены что хотите\nпереустановить клиент?");
                confirmDialogFragment.setPositiveButton("Да", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), DownloadActivity.class);
                        // Unlike the data reinstall, targetFiles is left unchanged here.
                        intent.putExtra("mode", "client");
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                });
                confirmDialogFragment.setNegativeButton("Нет", null);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, confirmDialogFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        ((ImageView)root.findViewById(R.id.reset_settings))
                .setOnClickListener(new ResetSettingsListener(this, root, animation));

        ((EditText)root.findViewById(R.id.nickname)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String nick = s.toString();
                    File settingsFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini");
                    if (!settingsFile.exists()) return;
                    Wini settings = new Wini(settingsFile);
                    settings.put("client", "name", nick);
                    settings.store();
                } catch (IOException e) { e.printStackTrace(); }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        ((SwitchCompat)root.findViewById(R.id.highGraphic)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked picks the "ultra" preset, unchecked the "low" one.
                String presetAsset = isChecked ? "gta_sa_ultra.set" : "gta_sa_low.set";
                // The preset is copied before the settings file check, so it is replaced even when
                // settings.ini is missing.
                FileUtils.copyAsset(getContext().getAssets(), presetAsset,
                        new File(Environment.getExternalStorageDirectory(),
                                "Android/data/com.rockstargames.prpcr/files/gta_sa.set").toString());
                try {
                    File settingsFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini");
                    if (!settingsFile.exists()) return;
                    Wini settings = new Wini(settingsFile);
                    // The boolean is stored as text under [client]; loadSettings reads it back to
                    // restore the switch.
                    settings.put("client", "launcher_graphic", isChecked);
                    settings.store();
                } catch (IOException e) { e.printStackTrace(); }
            }
        });
        ((SwitchCompat)root.findViewById(R.id.debugFPS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    File settingsFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini");
                    if (!settingsFile.exists()) return;
                    Wini settings = new Wini(settingsFile);
                    // Stored under the [debug] section, separate from the [client] keys.
                    settings.put("debug", "display_fps", isChecked);
                    settings.store();
                } catch (IOException e) { e.printStackTrace(); }
            }
        });

        // Runs after all listeners are set, so setText writes the name back and a switch that
        // changes state re-applies its handler, including the preset copy.
        loadSettings(root);

        return root;
    }

    /**
     * Fills the three controls from the file, or shows fixed defaults and restores the file from
     * the bundled asset when it is missing; also called by ResetConfirmListener after a reset.
     */
    void loadSettings(View root) {
        EditText editNickname = root.findViewById(R.id.nickname);
        SwitchCompat switchGraphic = root.findViewById(R.id.highGraphic);
        SwitchCompat switchDebugFPS = root.findViewById(R.id.debugFPS);

        try {
            File settingsFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini");
            if (!settingsFile.exists()) {
                // The watcher fires here too but returns early, because the file does not exist
                // yet.
                editNickname.setText("Nick_Name");
                switchGraphic.setChecked(false);
                switchDebugFPS.setChecked(false);
                // The copy comes after the controls are set, so their handlers skip writing and
                // the restored file keeps the asset's values.
                FileUtils.copyAsset(getContext().getAssets(), "settings.ini",
                        new File(Environment.getExternalStorageDirectory(),
                                "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini").toString());
            } else {
                Wini settings = new Wini(settingsFile);
                String nick = settings.get("client", "name");
                // Typed gets return the stored text converted to boolean, mirroring how the switch
                // handlers put it.
                boolean graphic = settings.get("client", "launcher_graphic", boolean.class);
                boolean debugFPS = settings.get("debug", "display_fps", boolean.class);

                editNickname.setText(nick);
                switchGraphic.setChecked(graphic);
                switchDebugFPS.setChecked(debugFPS);
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Shared stateless factory whose instances always carry an empty argument Bundle.
     */
    public static final SettingsFragmentFactory factory = new SettingsFragmentFactory();
    public final static class SettingsFragmentFactory {
        public final SettingsFragment newInstance() {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }
}
