/*
 * Handles the "Yes" press on the reset-settings confirmation by overwriting the settings INI with
 * the bundled default, then reloading the settings screen's controls from it and showing a toast.
 * It reaches the fragment and root view through the ResetSettingsListener that created it.
 */
package com.dalrania.perfectlauncher;

import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

class ResetConfirmListener implements View.OnClickListener {

    final ResetSettingsListener listener;

    ResetConfirmListener(ResetSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        FileUtils.copyAsset(listener.fragment.getContext().getAssets(), "settings.ini",
                new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.rockstargames.prpcr/files/SAMP/settings.ini").toString());

        // Must run after the copy so the controls show the restored defaults; setting them fires
        // the fragment's change handlers, which write those values back.
        listener.fragment.loadSettings(listener.view);
        Toast toast = Toast.makeText(listener.fragment.getContext(), "Настройки сброшены!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 270);
        toast.show();
    }
}
