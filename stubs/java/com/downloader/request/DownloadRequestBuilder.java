// Small working replacement for PRDownloader (com.mindorks.android:prdownloader), which is not
// served here; it holds only the members DownloadActivity calls.
package com.downloader.request;

import com.downloader.PRDownloaderConfig;

public class DownloadRequestBuilder {

    final String url;
    final String dirPath;
    final String fileName;
    final PRDownloaderConfig config;

    public DownloadRequestBuilder(String url, String dirPath, String fileName, PRDownloaderConfig config) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.config = config;
    }

    public DownloadRequest build() {
        return new DownloadRequest(this);
    }
}
