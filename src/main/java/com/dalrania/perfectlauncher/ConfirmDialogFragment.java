/*
 * A confirmation panel, shown as a fragment, with a message and two tappable buttons. Text and
 * listeners can be set before or after the view exists: the setters store them in fields,
 * onCreateView applies the stored values, and if the view already exists the setters also update
 * it in place. Every button tap plays the scale animation, runs the given listener if there is
 * one, and then calls the host activity's superOnBackPressed. The fragment is therefore expected
 * to sit on a back stack in a MainActivity, where that pop removes it.
 */
package com.dalrania.perfectlauncher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class ConfirmDialogFragment extends Fragment {

    /**
     * Stays null until onCreateView runs; the setters test it to decide whether to update the view
     * or only store the values.
     */
    private View rootView = null;

    private OnClickListener positiveListener = null, negativeListener = null;
    /**
     * These default to empty strings, so a button or message that is never set shows blank text.
     */
    private String message = "", positiveText = "", negativeText = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_dialog, container, false);

        ((TextView) rootView.findViewById(R.id.positive_text)).setText(positiveText);
        ((ConstraintLayout) rootView.findViewById(R.id.positive)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
                // The listener runs first, then back handling. The cast requires getContext() to return a
                // MainActivity, or it throws ClassCastException.
                if(positiveListener != null)
                    positiveListener.onClick(v);
                ((MainActivity) getContext()).superOnBackPressed();
            }
        });
        ((TextView) rootView.findViewById(R.id.negative_text)).setText(negativeText);
        ((ConstraintLayout) rootView.findViewById(R.id.negative)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
                // A null listener is allowed: the tap then only animates and closes the panel.
                if(negativeListener != null)
                    negativeListener.onClick(v);
                ((MainActivity) getContext()).superOnBackPressed();
            }
        });
        ((TextView) rootView.findViewById(R.id.text)).setText(message);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static final ConfirmDialogFactory FACTORY = new ConfirmDialogFactory();

    public static final class ConfirmDialogFactory {
        public final ConfirmDialogFragment create() {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            // The bundle is empty; text and listeners are held only in the fields, not in the
            // arguments.
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }

    public void setPositiveButton(String text, final OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        // With a live view, the click handler is rebound so that it calls the new listener;
        // without one, onCreateView picks up the stored field later.
        if(rootView != null) {
            ((TextView) rootView.findViewById(R.id.positive_text)).setText(text);
            ((ConstraintLayout) rootView.findViewById(R.id.positive)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
                    if (listener != null)
                        listener.onClick(v);
                    ((MainActivity) getContext()).superOnBackPressed();
                }
            });
        }
    }

    public void setNegativeButton(String text, final OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        // Rebinds the same way as setPositiveButton, for the negative button.
        if(rootView != null) {
            ((TextView) rootView.findViewById(R.id.negative_text)).setText(text);
            ((ConstraintLayout) rootView.findViewById(R.id.negative)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
                    if (listener != null)
                        listener.onClick(v);
                    ((MainActivity) getContext()).superOnBackPressed();
                }
            });
        }
    }

    public void setMessage(String msg) {
        // Stored for onCreateView and, if the view exists, shown at once.
        message = msg;
        if(rootView != null) {
            ((TextView) rootView.findViewById(R.id.text)).setText(msg);
        }
    }

}
