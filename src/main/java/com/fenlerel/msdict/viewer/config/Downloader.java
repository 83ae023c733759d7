/*
 * Downloads files over HTTP and can resume them, each on its own minimum-priority thread.
 * Downloader keeps a list of DownloadTask objects looked up by canonical target path:
 * startDownload adds and starts one, resumeDownload restarts one it finds, and stopAll sets a flag
 * that the copy loop checks between reads. Each run sends a Range request from the bytes already
 * counted, checks Last-Modified against the first response, and appends to the target. It reports
 * progress, completion or failure to the one shared DownloadListener from the download thread.
 */
package com.fenlerel.msdict.viewer.config;

import android.util.Log;

import com.fenlerel.msdict.index.storage.WirelessRecordSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

public class Downloader {

    public interface DownloadListener {
        void onProgress(File target, long totalLength, long downloadedLength);

        void onFinished(File target);

        void onError(File target, Throwable e);

        void onCleared();
    }

    /**
     * Shared by all tasks; its methods are called on download threads.
     */
    DownloadListener listener;
    /**
     * Only Downloader's own methods touch this list, never the task threads.
     */
    ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

    public class DownloadTask implements Runnable {
        URL url;
        File target;
        long totalLength;
        /**
         * Bytes already in target and the start of the Range header; reset to 0 when the file is
         * missing or its length differs.
         */
        long downloadedLength = 0L;
        /**
         * Last-Modified from the first response; a later response with a different value restarts
         * the download from zero.
         */
        String lastModified = null;
        /**
         * run compares against this to detect that it was replaced; it is cleared when a run ends
         * or is cancelled.
         */
        HttpURLConnection connection;
        /**
         * Non-null while a run is active, so start will not launch a second thread.
         */
        Thread thread = null;
        boolean cancelled = false;

        public DownloadTask(URL url, File target) {
            this.url = url;
            this.target = target;
        }

        /**
         * If a thread is still set, it only reports onCleared. The connection is opened here on
         * the caller's thread, so an IOException from openConnection reaches the caller.
         */
        public synchronized void start() throws IOException {
            if (this.thread != null) {
                listener.onCleared();
                return;
            }

            cancelled = false;
            connection = (HttpURLConnection) url.openConnection();
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * Only sets the flag; the copy loop checks it between reads, so a blocked read is not
         * interrupted.
         */
        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection c;

                synchronized (this) {
                    c = connection;

                    if (c == null) {
                        return;
                    }
                }

                try {
                    // Resumes only if the file on disk is exactly as long as the counted bytes.
                    if (!target.exists() || target.length() != this.downloadedLength) {
                        this.downloadedLength = 0L;
                    }

                    // For example, 1048576 bytes on disk send "bytes=1048576-"; a fresh download
                    // sends "bytes=0-".
                    c.setRequestProperty("Range", "bytes=" + this.downloadedLength + "-");
                    c.connect();

                    synchronized (this) {
                        // The connection was replaced or cleared while connecting, so this run is
                        // dropped.
                        if (c != this.connection) {
                            throw new IOException();
                        }
                    }

                    int responseCode = c.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IOException("Invalid server response");
                    }

                    String lastModified = c.getHeaderField("Last-Modified");

                    // When resuming, the resource must be unchanged and the server must honour the
                    // range, which the Content-Range header shows.
                    if (this.lastModified != null) {
                        if (!this.lastModified.equals(lastModified)) {
                            target.delete();
                            this.downloadedLength = 0L;
                            this.lastModified = null;
                            throw new IOException("Resource is modified");
                        } else if (c.getHeaderField("Content-Range") == null) {
                            throw new IOException("Unexpected");
                        }
                    } else {
                        this.lastModified = lastModified;
                        // Without Content-Range the server sent the whole file, so counting starts
                        // at zero. totalLength is the earlier bytes plus this Content-Length; for
                        // example, 1000 bytes on disk and 500 left give 1500.
                        if (c.getHeaderField("Content-Range") == null)
                            this.downloadedLength = 0L;
                        this.totalLength = this.downloadedLength + Long.decode(c.getHeaderField("Content-Length"));

                        listener.onProgress(target, this.totalLength, this.downloadedLength);
                    }

                    InputStream in = c.getInputStream();

                    try {
                        this.target.getParentFile().mkdirs();
                        // Appends when resuming and overwrites when starting from zero.
                        FileOutputStream out = new FileOutputStream(target, this.downloadedLength > 0);

                        try {
                            byte[] buf = new byte[256 * 1024];

                            for (; ; ) {
                                // On cancel it releases the connection and streams and returns
                                // without calling any listener method.
                                if (cancelled) {
                                    if (connection == null) {
                                        return;
                                    }

                                    connection.disconnect();
                                    connection = null;
                                    thread = null;
                                    out.close();
                                    in.close();
                                    return;
                                }

                                int l = in.read(buf);
                                if (l < 0) {
                                    // The stream must end exactly at the expected length; a
                                    // mismatch reaches the listener as an error through the catch
                                    // below.
                                    if (this.downloadedLength != this.totalLength) {
                                        throw new RuntimeException("Invalid file size");
                                    }

                                    break;
                                }

                                out.write(buf, 0, l);
                                this.downloadedLength += l;

                                listener.onProgress(target, this.totalLength, this.downloadedLength);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                // If this thread is no longer the task's thread after a cancel or a restart, its
                // error is dropped without a report.
                synchronized (this) {
                    if (!Thread.currentThread().equals(thread)) {
                        return;
                    }

                    thread = null;
                    connection = null;
                }

                // Network-level failures become a single DownloadException; other exceptions reach
                // the listener unchanged.
                if (UnknownHostException.class.isInstance(e) || BindException.class.isInstance(e) ||
                        ConnectException.class.isInstance(e) || MalformedURLException.class.isInstance(e) ||
                        NoRouteToHostException.class.isInstance(e) || PortUnreachableException.class.isInstance(e) ||
                        ProtocolException.class.isInstance(e) || SocketException.class.isInstance(e) ||
                        SocketTimeoutException.class.isInstance(e) || UnknownServiceException.class.isInstance(e) ||
                        URISyntaxException.class.isInstance(e)
                        ) {
                    e = new WirelessRecordSource.DownloadException("Download Failed");
                }

                e.printStackTrace();
                Log.d("MSDICT", "Downloaded failed");
                listener.onError(target, e);
                return;
            }

            synchronized (this) {
                thread = null;
                connection = null;
            }

            Log.d("MSDICT", "Downloaded finished");
            listener.onFinished(target);
        }
    }

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Compares canonical paths, so different spellings of one file match; returns the first match.
     */
    DownloadTask findTask(File target) throws IOException {
        for (int i = 0; i < this.tasks.size(); i++) {
            DownloadTask t = this.tasks.get(i);

            String path = target.getCanonicalPath();

            if (t.target.getCanonicalPath().equals(path)) {
                return t;
            }
        }

        return null;
    }


    /**
     * Cancels every task, then forgets them; a running thread still finishes its current read.
     */
    public void clearAll() {
        stopAll();
        this.tasks.clear();
    }

    /**
     * Always adds a new task, even when one for the same target exists; findTask would then still
     * return the earlier one.
     */
    public void startDownload(URL url, File target) throws IOException {
        DownloadTask t = new DownloadTask(url, target);
        this.tasks.add(t);
        t.start();
    }

    public void stopAll() {
        for (int i = 0; i < this.tasks.size(); i++) {
            this.tasks.get(i).cancel();
        }
    }

    /**
     * Restarts the task found for target, resuming from its counted length; returns false if no
     * task matches.
     */
    public boolean resumeDownload(File target) throws IOException {
        DownloadTask t = findTask(target);

        if (t == null) {
            return false;
        }

        t.start();

        return true;
    }

    /**
     * Drops the task from the list without cancelling it.
     */
    public void removeTask(File target) throws IOException {
        DownloadTask t = findTask(target);

        if (t != null) {
            this.tasks.remove(t);
        }
    }

}
