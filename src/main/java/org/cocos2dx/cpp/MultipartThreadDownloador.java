/*
 * Work starts in start(), which probes the url with a HEAD request on one thread, sizes the target
 * file to the reported length, and then splits the byte range [0, total) into parts, each fetched
 * on its own thread with a Range request and written at its own offset. Three atomic fields are
 * shared by those threads: bytes written so far, parts still running, and whether an error was
 * already reported. The part that brings the running count to zero sends FINISH unless a failure
 * was flagged. init must run before start.
 */
package org.cocos2dx.cpp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a url over HTTP into saveDir/fileName on background threads, threadCount byte ranges at
 * once. The listener is called on those threads.
 */
public class MultipartThreadDownloador {

    /**
     * BEGIN_DOWNLOAD carries the total length, PROCESS the bytes written so far across all parts,
     * FINISH the taskId, and ERROR a message string.
     */
    public enum DownloadEvent {
        BEGIN_DOWNLOAD, PROCESS, FINISH, ERROR
    }

    public interface EventListener {
        void onDownloadEvent(int taskId, DownloadEvent evt, Object data);
    }

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    private EventListener listener;
    private String url;
    private File saveFile;
    private int threadCount;
    private int taskId;
    /**
     * When false, only FINISH and ERROR events are sent.
     */
    private boolean progress;

    private final AtomicInteger downloaded = new AtomicInteger();
    /**
     * Set to the part count before any part thread starts; each part that ends without an
     * exception decrements it once.
     */
    private final AtomicInteger partsLeft = new AtomicInteger();
    /**
     * Lets only the first failure, from any thread, send ERROR.
     */
    private final AtomicBoolean failed = new AtomicBoolean();

    public void init(EventListener listener, String url, String saveDir, String fileName,
                     int threadCount, int taskId, boolean progress) {
        this.listener = listener;
        this.url = url;
        this.saveFile = new File(saveDir, fileName);
        this.threadCount = threadCount;
        this.taskId = taskId;
        this.progress = progress;
    }

    /**
     * Returns at once; the HEAD probe and sizing run on a new thread, which in turn starts one
     * thread per part.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private void download() {
        try {
            HttpURLConnection conn = open();
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            int total = conn.getContentLength();
            conn.disconnect();
            // getContentLength gives -1 when the length is unknown, and without a length the file
            // cannot be sized or split.
            if (code != HttpURLConnection.HTTP_OK || total < 0) {
                throw new IOException("HTTP " + code);
            }

            saveFile.getParentFile().mkdirs();
            RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
            // Sets the file to the full size up front so every part can seek to its offset and
            // write; a longer existing file is cut to this size.
            file.setLength(total);
            file.close();

            if (progress) {
                listener.onDownloadEvent(taskId, DownloadEvent.BEGIN_DOWNLOAD, total);
            }
            // At most one part per byte and at least one part even when total is 0 or threadCount
            // is below 1; for example threadCount 4 and total 10 give 4 parts.
            int parts = Math.max(1, Math.min(threadCount, total));
            partsLeft.set(parts);
            for (int i = 0; i < parts; i++) {
                // The long cast keeps total * i from overflowing int; with total 10 and 4 parts
                // the ranges are [0,2), [2,5), [5,7) and [7,10).
                final long start = (long) total * i / parts;
                final long end = (long) total * (i + 1) / parts;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadPart(start, end);
                    }
                }).start();
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private void downloadPart(long start, long end) {
        try {
            HttpURLConnection conn = open();
            // HTTP range ends are inclusive, so [2,5) is requested as bytes=2-4.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + (end - 1));
            int code = conn.getResponseCode();
            // 206 means the range was honoured; 200 means the server sent the whole body from byte
            // 0.
            if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long pos = start;
            // Both are closed when the part ends, whether it completes or fails.
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(saveFile, "rw")) {
                // A server that ignores the range sends the whole file.
                for (long skip = code == HttpURLConnection.HTTP_OK ? start : 0; skip > 0; ) {
                    // skip may consume fewer bytes than asked, so the loop repeats until all start
                    // bytes are gone.
                    long skipped = in.skip(skip);
                    if (skipped <= 0) {
                        throw new IOException("body ends early");
                    }
                    skip -= skipped;
                }

                // Each part has its own RandomAccessFile, so parts seek and write without sharing
                // a file pointer.
                out.seek(start);
                byte[] buf = new byte[8192];
                int len;
                // Each read is capped at end - pos, so a part never writes into the next part's
                // range, even when the server sent the whole file.
                while (pos < end && (len = in.read(buf, 0, (int) Math.min(buf.length, end - pos))) != -1) {
                    out.write(buf, 0, len);
                    pos += len;
                    // The counter is shared, so each PROCESS value is overall progress; events
                    // from different threads can reach the listener out of order.
                    int done = downloaded.addAndGet(len);
                    if (progress) {
                        listener.onDownloadEvent(taskId, DownloadEvent.PROCESS, done);
                    }
                }
            } finally {
                conn.disconnect();
            }
            // The stream ended before this part's range was filled.
            if (pos < end) {
                throw new IOException("body ends early");
            }
            // Only the last decrement sees zero; a part that throws never decrements, so after any
            // failure FINISH is not sent.
            if (partsLeft.decrementAndGet() == 0 && !failed.get()) {
                listener.onDownloadEvent(taskId, DownloadEvent.FINISH, taskId);
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(IOException e) {
        // Later failures from other parts are dropped once one ERROR has gone out; the message is
        // a fixed prefix, the url and the exception's message.
        if (failed.compareAndSet(false, true)) {
            listener.onDownloadEvent(taskId, DownloadEvent.ERROR, "下载失败 " + url + " : " + e.getMessage());
        }
    }
}
