/*
 * Moves a DownloadItem from DOWNLOADING to LOCAL or ERROR on a new thread. It updates the item's
 * size and current byte count as data arrives and reports each stage to a single listener. The
 * listener must be set before start(), because download() calls it directly.
 */
package com.quarero.carnet.lottery.utils.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads item.remote into item.local + ".tmp" on its own thread, then renames it to item.local.
 * The listener is called on that thread.
 */
public class Downloader {
    /**
     * The listener reads status, size, current and msg from this item, and they are written on the
     * download thread.
     */
    public DownloadItem item;
    private DownloaderListener listener;

    public interface DownloaderListener {
        void onStart(Downloader downloader);

        /**
         * item.size and item.current are set before each call.
         */
        void onProgress(Downloader downloader);

        /**
         * item.msg says what failed.
         */
        void onError(Downloader downloader);

        void onSuccess(Downloader downloader);

        void onStop(Downloader downloader);
    }

    public Downloader(DownloadItem item) {
        this.item = item;
    }

    public void setDownloaderListener(DownloaderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once, and all work and callbacks happen on the new thread.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        item.status = DownloadItem.STATUS.DOWNLOADING;
        listener.onStart(this);
        // Writing to a .tmp sibling first means item.local only appears once it is complete, after
        // the rename.
        File tmp = new File(item.local + ".tmp");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.remote).openConnection();
            // Any status other than 200 becomes an IOException, so item.msg reads "HTTP <code>".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the server sends no length, so listeners must allow
            // a size of -1.
            item.size = connection.getContentLength();
            item.current = 0;
            tmp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int count;
                // Each read moves at most 8192 bytes. A 20000-byte body therefore gives at least
                // three progress calls, and the last one has current 20000.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    item.current += count;
                    listener.onProgress(this);
                }
            }
            // renameTo returns false instead of throwing, so the failure is turned into an
            // IOException to reach the error path.
            if (!tmp.renameTo(new File(item.local))) {
                throw new IOException("rename failed: " + tmp);
            }
            item.status = DownloadItem.STATUS.LOCAL;
            listener.onSuccess(this);
        } catch (IOException e) {
            item.msg = e.getMessage();
            item.status = DownloadItem.STATUS.ERROR;
            listener.onError(this);
        }
    }
}
