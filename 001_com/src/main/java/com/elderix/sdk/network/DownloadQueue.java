package com.elderix.sdk.network;

import android.content.Context;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.contract.CacheStrategy;
import com.elderix.sdk.network.cache.FileCacheStrategy;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Downloads creatives one at a time, in QueuedRequest.PriorityComparator order, to the local path
 * each request names. A partly written file is resumed with a Range request; a server that answers
 * 200 instead of 206 sends the whole file, which is then written from the start. A complete file is
 * checked by FileCacheStrategy (size, then the request tag as MD5).
 */
public class DownloadQueue {
    public static final int REASON_CANCELLED = 1;
    public static final int REASON_HTTP = 2;
    public static final int REASON_IO = 3;
    public static final int REASON_INCOMPLETE = 4;
    public static final int REASON_MD5 = 5;
    public static final int REASON_NO_SPACE = 6;
    public static final int REASON_MAX_USAGE = 7;

    /**
     * Download priority of the campaign a request belongs to, folded into one code: a targeted
     * group first, then group priority, campaign priority, rank, cost and extra, each within its
     * own decimal digits. A higher code downloads first.
     */
    public static class DownloadRequest {
        private final int code;

        public DownloadRequest(boolean targeted, int groupPriority, int priority, int rank, int cost, int extra) {
            this.code = (targeted ? 1 : 0) * 100000000 + clamp(groupPriority) * 1000000 + clamp(priority) * 10000
                    + clamp(rank) * 100 + clamp(cost) + clamp(extra);
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(99, value));
        }

        public int getCode() {
            return this.code;
        }
    }

    public interface DownloadListener {
        /** Returning false drops the request. */
        boolean onStart(QueuedRequest task);
        void onProgress(QueuedRequest task);
        void onCompleted(QueuedRequest task);
        void onFailed(QueuedRequest task, int reason);
    }

    private final long preservedSpace;
    private final long maxUsage;
    private final CacheStrategy strategy = new FileCacheStrategy();
    private final PriorityQueue<QueuedRequest> queue = new PriorityQueue<QueuedRequest>(10, new QueuedRequest.PriorityComparator());
    private QueuedRequest current = null;
    private Thread worker = null;
    private boolean stopped = false;

    public DownloadQueue(Context context, long preservedSpace, long maxUsage) {
        this.preservedSpace = preservedSpace;
        this.maxUsage = maxUsage;
    }

    public static String getErrorMessage(int reason) {
        switch (reason) {
            case REASON_CANCELLED: return "cancelled";
            case REASON_HTTP: return "http error";
            case REASON_IO: return "io error";
            case REASON_INCOMPLETE: return "incomplete";
            case REASON_MD5: return "md5 mismatch";
            case REASON_NO_SPACE: return "no space";
            case REASON_MAX_USAGE: return "max usage reached";
            default: return "unknown(" + reason + ")";
        }
    }

    /**
     * Drops every queued request, stops the one in progress, and holds the queue until the next
     * beginBatch.
     */
    public synchronized void cancelAll() {
        this.queue.clear();
        this.current = null;
        this.stopped = true;
    }

    /**
     * A serving pass begins: the queue runs again after a cancelAll.
     */
    public synchronized void beginBatch() {
        this.stopped = false;
        startWorker();
    }

    /**
     * Keys (campaign ids) of the queued requests and of the one in progress.
     */
    public synchronized Set<String> getPendingKeys() {
        Set<String> keys = new HashSet<String>();
        for (QueuedRequest request : this.queue) {
            keys.add(request.getKey());
        }
        if (this.current != null) {
            keys.add(this.current.getKey());
        }
        return keys;
    }

    /**
     * A request for a file already queued or in progress is not added again.
     */
    public synchronized void enqueue(QueuedRequest request) {
        if (isPending(request.getName())) {
            return;
        }
        this.queue.add(request);
        startWorker();
    }

    public synchronized void enqueueAll(Collection<QueuedRequest> requests) {
        for (QueuedRequest request : requests) {
            enqueue(request);
        }
    }

    private boolean isPending(String name) {
        if (this.current != null && this.current.getName().equals(name)) {
            return true;
        }
        for (QueuedRequest request : this.queue) {
            if (request.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void startWorker() {
        if (this.worker != null || this.stopped || this.queue.isEmpty()) {
            return;
        }
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                QueuedRequest request;
                while ((request = next()) != null) {
                    download(request);
                }
            }
        }, "DownloadQueue");
        this.worker.start();
    }

    private synchronized QueuedRequest next() {
        this.current = this.stopped ? null : this.queue.poll();
        if (this.current == null) {
            this.worker = null;
        }
        return this.current;
    }

    private synchronized boolean isCurrent(QueuedRequest request) {
        return this.current == request;
    }

    private void download(QueuedRequest request) {
        DownloadListener listener = request.getListener();
        if (listener != null && !listener.onStart(request)) {
            return;
        }
        int reason = REASON_IO;
        try {
            reason = fetch(request, listener);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
        if (listener == null) {
            return;
        }
        if (reason == 0) {
            listener.onCompleted(request);
        } else {
            listener.onFailed(request, reason);
        }
    }

    /**
     * Returns 0 when the file is complete and valid, else a REASON_ code. A short file is kept for a
     * later resume. A wrong MD5 empties the file (FileCacheStrategy), and the download runs once
     * more from the start before it fails and the file is deleted.
     */
    private int fetch(QueuedRequest request, DownloadListener listener) throws Exception {
        this.strategy.waitForDownload(request);
        File file = new File(request.getName());
        if (request.hasContentLength() && file.length() > request.getContentLength()) {
            file.delete();
        }
        if (isValid(file, request)) {
            return 0;
        }
        for (int attempt = 0; attempt < 2; attempt++) {
            int reason = transfer(request, file, listener);
            if (reason != 0) {
                return reason;
            }
            if (isValid(file, request)) {
                return 0;
            }
            if (request.getLoadedBytes() != 0) {
                return REASON_INCOMPLETE;
            }
        }
        file.delete();
        return REASON_MD5;
    }

    private boolean isValid(File file, QueuedRequest request) throws Exception {
        request.setLoadedBytes(file.length());
        return ServerEndpoints.ddad ? this.strategy.isCached(request)
                : this.strategy.validateFile(file, request, request.getContentLength());
    }

    private int transfer(QueuedRequest request, File file, DownloadListener listener) throws Exception {
        File dir = file.getParentFile();
        dir.mkdirs();
        long loaded = file.length();
        long needed = request.hasContentLength() ? request.getContentLength() - loaded : 0;
        if (DeviceInfo2.getAvailableSpace(dir.getPath()) - needed < this.preservedSpace) {
            return REASON_NO_SPACE;
        }
        if (DeviceInfo2.getDirectorySize(dir.getPath()) + needed > this.maxUsage) {
            return REASON_MAX_USAGE;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (loaded > 0) {
                connection.setRequestProperty("Range", "bytes=" + loaded + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return REASON_HTTP;
            }
            // 200 is the whole file, whether or not a range was asked for.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                loaded = 0;
            }
            if (!request.hasContentLength() && connection.getContentLength() >= 0) {
                request.setContentLength(loaded + connection.getContentLength());
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (!isCurrent(request)) {
                    return REASON_CANCELLED;
                }
                out.write(buffer, 0, read);
                loaded += read;
                request.setLoadedBytes(loaded);
                if (listener != null) {
                    listener.onProgress(request);
                }
            }
            return 0;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }
}
