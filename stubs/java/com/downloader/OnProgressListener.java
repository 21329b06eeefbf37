// Small working replacement for PRDownloader (com.mindorks.android:prdownloader), which is not
// served here; it holds only the members DownloadActivity calls.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
