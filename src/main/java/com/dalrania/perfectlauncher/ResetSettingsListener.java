/*
 * Handles the reset-settings button: plays the tap animation, then pushes a ConfirmDialogFragment
 * over the main layout whose "Yes" action is a ResetConfirmListener. The fragment, root view and
 * animation it holds are later read by that ResetConfirmListener.
 */
package com.dalrania.perfectlauncher;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;

import androidx.transition.Fade;

class ResetSettingsListener implements View.OnClickListener {

    final View view;
    final Animation animation;
    final SettingsFragment fragment;

    ResetSettingsListener(SettingsFragment fragment, View view, Animation animation) {
        this.fragment = fragment;
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void onClick(View v) {
        // The animation runs on the whole reset row rather than on the tapped icon.
        view.findViewById(R.id.layout_reset_settings).startAnimation(animation);
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.FACTORY.create();
        // Fade is only attached from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            confirmDialogFragment.setEnterTransition(new Fade());
        }
        confirmDialogFragment.setMessage("Вы уверены что хотите\nсбросить настройки?");
        // Passing this gives the confirm handler access to fragment and view.
        confirmDialogFragment.setPositiveButton("Да", new ResetConfirmListener(this));
        confirmDialogFragment.setNegativeButton("Нет", null);
        // Replacing main_layout and adding to the back stack lets Back return to the settings
        // screen.
        fragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, confirmDialogFragment)
                .addToBackStack(null)
                .commit();
    }
}
