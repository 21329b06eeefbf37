// Small working replacement for PRDownloader (com.mindorks.android:prdownloader), which is not
// served here; it holds only the members DownloadActivity calls.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads the URL over HTTP on a background thread into dirPath/fileName. Progress, completion
 * and errors are delivered on the main thread, as the library does.
 */
public class DownloadRequest {

    private static final AtomicInteger lastId = new AtomicInteger();

    private final DownloadRequestBuilder builder;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnProgressListener onProgressListener;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * This setter and the pause and cancel setters below drop their listener, so none of them is
     * ever called; PRDownloader stores such listeners and calls them on start, resume, pause or
     * cancel.
     */
    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        final int id = lastId.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (IOException e) {
                    Log.w("PRDownloader", "Download failed: " + builder.url, e);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new Error());
                        }
                    });
                }
            }
        }, "PRDownloader-" + id).start();
        return id;
    }

    private void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
        connection.setConnectTimeout(builder.config.getConnectTimeout());
        connection.setReadTimeout(builder.config.getReadTimeout());
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status);
            }
            long totalBytes = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(builder.dirPath, builder.fileName))) {
                byte[] buffer = new byte[8192];
                long currentBytes = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    currentBytes += read;
                    final Progress progress = new Progress(currentBytes, totalBytes);
                    if (onProgressListener != null) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressListener.onProgress(progress);
                            }
                        });
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
