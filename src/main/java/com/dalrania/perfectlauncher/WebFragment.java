/*
 * Shows a web page in the pager's fourth tab: onCreateView inflates a WebView, turns on JavaScript
 * and loads the shop_url value from FileUtils.settingsJson.
 */
package com.dalrania.perfectlauncher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;

public class WebFragment extends Fragment {

    private WebView webView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        webView = rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        try {
            // If shop_url is missing, the exception is printed and the WebView stays empty.
            webView.loadUrl(FileUtils.settingsJson.getString("shop_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    public static final WebFragmentFactory FACTORY = new WebFragmentFactory();

    public static final class WebFragmentFactory {
        /**
         * The arguments are an empty bundle; the URL is read from the settings each time the view
         * is created.
         */
        public final WebFragment create() {
            WebFragment fragment = new WebFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }

}
