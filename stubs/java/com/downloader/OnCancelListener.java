// Small working replacement for PRDownloader (com.mindorks.android:prdownloader), which is not
// served here; it holds only the members DownloadActivity calls.
package com.downloader;

/** This replacement can't pause, resume or cancel; the app only ever sets this listener to null. */
public interface OnCancelListener {
}
