/*
 * Shows the two server rows, each with a plain name, a bold label and an online count out of a
 * fixed 1000. Values come from the static arrays in FileUtils at the moment the view is built, so
 * later changes appear only when the view is recreated.
 */
package com.dalrania.perfectlauncher;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ServersFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Name and label are joined into HTML so only the label is bold; for example "Server " and
        // "#1" render as Server followed by a bold #1.
        View root = inflater.inflate(R.layout.fragment_servers, container, false);
        ((TextView)root.findViewById(R.id.name_normal1)).setText(Html.fromHtml(FileUtils.serverNames[0] + "<b>" + FileUtils.serverLabels[0] + "</b>"));
        ((TextView)root.findViewById(R.id.online1)).setText("Онлайн: " + FileUtils.onlineCounts[0] + "/1000");
        ((TextView)root.findViewById(R.id.name_normal2)).setText(Html.fromHtml(FileUtils.serverNames[1] + "<b>" + FileUtils.serverLabels[1] + "</b>"));
        ((TextView)root.findViewById(R.id.online2)).setText("Онлайн: " + FileUtils.onlineCounts[1] + "/1000");
        return root;
    }

    /**
     * Shared stateless factory; newInstance always attaches an empty argument Bundle, so
     * getArguments is non-null.
     */
    public static final ServersFragmentFactory factory = new ServersFragmentFactory();

    public final static class ServersFragmentFactory {
        public final ServersFragment newInstance() {
            ServersFragment fragment = new ServersFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }
}
