/*
 * Runs each added request as a DownloadTask on a fixed-size pool whose queue orders waiting tasks
 * by priority, then by task id. A task downloads in a loop of attempts and waits
 * retryIntervalMillis between failures. Every callback goes to the main looper through post, which
 * drops it once the task is cancelled. The tasks set holds each task from add until its run ends,
 * so cancelAll can reach both queued and running ones.
 */
package com.altavel.adsdk.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.altavel.adsdk.gdService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads over HTTP into {@link gdService#DL_PATH}, on a fixed number of threads, and reports each
 * task to its request's callback on the main thread.
 */
public class DownloadManager {
    private static final int TIMEOUT_MILLIS = 15000;
    private final Handler handler;
    private final ThreadPoolExecutor executor;
    private final AtomicInteger lastTaskId = new AtomicInteger();
    /**
     * Concurrent because add and cancelAll run on the caller's thread, while each run removes its
     * own task on a pool thread.
     */
    private final Set<DownloadTask> tasks = Collections.newSetFromMap(new ConcurrentHashMap<DownloadTask, Boolean>());

    private DownloadManager(Builder builder) {
        handler = new Handler(builder.context.getMainLooper());
        // Core and maximum size are equal, so the pool never grows past threadPoolSize. The
        // priority queue works because execute queues the Comparable DownloadTask itself. The
        // first threadPoolSize tasks start at once without queueing.
        executor = new ThreadPoolExecutor(builder.threadPoolSize, builder.threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /**
     * Queues the request; returns its new task id.
     */
    public int add(DownloadRequest request) {
        // Ids start at 1. The task enters the set before execute, so it can already be cancelled
        // by the time it starts.
        DownloadTask task = new DownloadTask(lastTaskId.incrementAndGet(), request);
        tasks.add(task);
        executor.execute(task);
        return task.taskId;
    }

    /**
     * Stops the queued and running downloads; none of them calls back afterwards.
     */
    public void cancelAll() {
        // Clearing the queue first keeps waiting tasks from starting; they stay in the set and are
        // marked cancelled below.
        executor.getQueue().clear();
        for (Iterator<DownloadTask> it = tasks.iterator(); it.hasNext(); ) {
            // A running task stops at its next read chunk or during its retry wait, and callbacks
            // it already posted are dropped by post.
            it.next().cancel();
            it.remove();
        }
    }

    public static class Builder {
        private Context context;
        private int threadPoolSize = 1;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }

    private class DownloadTask implements Runnable, Comparable<DownloadTask> {
        private final int taskId;
        private final DownloadRequest request;
        private final DownloadCallback callback;
        /**
         * Volatile because cancel runs on another thread, while run, download and the posted
         * callbacks all read the flag.
         */
        private volatile boolean cancelled;
        /**
         * -1 when an attempt failed without an HTTP status; otherwise the non-2xx status of that
         * attempt.
         */
        private int errorCode;

        DownloadTask(int taskId, DownloadRequest request) {
            this.taskId = taskId;
            this.request = request;
            this.callback = request.downloadCallback;
        }

        @Override
        public int compareTo(DownloadTask other) {
            // Lower enum ordinal comes first. Equal priorities fall back to task id, so tasks of
            // one priority start in the order they were added: ids 3 and 5 run as 3, then 5.
            int order = request.priority.compareTo(other.request.priority);
            return order != 0 ? order : Integer.compare(taskId, other.taskId);
        }

        void cancel() {
            // The flag is set before the lock is taken. A run that checks it inside its
            // synchronized block therefore either sees it and skips the wait, or is already
            // waiting and is woken by notifyAll.
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                // Attempts count from 0, so retryTime r allows r + 1 downloads: with retryTime 2,
                // the third failure reports onFailure. A cancel ends the loop without any
                // callback.
                for (int attempt = 0; !cancelled; attempt++) {
                    try {
                        final String path = download();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(taskId, path);
                            }
                        });
                        return;
                    } catch (final IOException e) {
                        if (attempt >= request.retryTime) {
                            // Copied into a local so the posted call carries this attempt's code.
                            final int code = errorCode;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(taskId, code, e.getMessage());
                                }
                            });
                            return;
                        }
                        synchronized (this) {
                            // Skipped when the task is already cancelled or no interval was set,
                            // so an interval of 0 retries at once.
                            if (!cancelled && request.retryIntervalMillis > 0) {
                                wait(request.retryIntervalMillis);
                            }
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onRetry(taskId);
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on every exit (success, failure, cancel or interrupt), so a finished task
                // always leaves the set.
                tasks.remove(this);
            }
        }

        private String download() throws IOException {
            // Reset at each attempt so that a status from an earlier attempt never shows up in a
            // later failure without HTTP.
            errorCode = -1;
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                int status = conn.getResponseCode();
                // Any status outside 200 to 299 fails the attempt. For example, 404 sets errorCode
                // to 404, and run's retry logic takes over.
                if (status / 100 != 2) {
                    errorCode = status;
                    throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
                }
                // -1 when the server sends no length. onStart is posted once per 2xx response, so
                // a retried task can report it more than once.
                final long total = conn.getContentLengthLong();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart(taskId, total);
                    }
                });
                File dir = new File(gdService.DL_PATH);
                dir.mkdirs();
                // The file is named after the URL's last path segment, and an existing file with
                // that name is overwritten.
                File file = new File(dir, Uri.parse(request.url).getLastPathSegment());
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    long lastProgress = 0;
                    long intervalNanos = TimeUnit.MILLISECONDS.toNanos(request.progressIntervalMillis);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancel takes effect within one chunk; the
                        // IOException then ends run's loop with no callback.
                        if (cancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, n);
                        written += n;
                        long now = System.nanoTime();
                        // written == n holds only on the first chunk, so progress is always posted
                        // once at the start. After that it is posted at most once per
                        // progressIntervalMillis: 500 ms gives about two updates a second, and 0
                        // posts every chunk.
                        if (written == n || now - lastProgress >= intervalNanos) {
                            lastProgress = now;
                            final long bytesWritten = written;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress(taskId, bytesWritten, total);
                                }
                            });
                        }
                    }
                } finally {
                    // Both streams are closed even when a read, write or cancel throws; a failed
                    // attempt leaves its partial file in place.
                    out.close();
                    in.close();
                }
                return file.getPath();
            } finally {
                conn.disconnect();
            }
        }

        private void post(final Runnable callbackCall) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread when the call is delivered, not when it is
                    // posted, so calls queued before a cancel are dropped too.
                    if (!cancelled) {
                        callbackCall.run();
                    }
                }
            });
        }
    }
}
