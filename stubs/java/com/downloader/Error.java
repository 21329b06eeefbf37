// Small working replacement for PRDownloader (com.mindorks.android:prdownloader), which is not
// served here; it holds only the members DownloadActivity calls.
package com.downloader;

/** A failed download: bad host, an HTTP error status or an I/O error (the cause is logged). */
public class Error {
}
