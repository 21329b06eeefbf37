// Small working replacement for PRDownloader (com.mindorks.android:prdownloader), which is not
// served here; it holds only the members DownloadActivity calls.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
