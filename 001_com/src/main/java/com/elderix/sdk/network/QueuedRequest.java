/*
 * Holds one download's settings and progress, plus a DownloadRequest whose code decides its place
 * in the queue. Setters fill it in and getters read it back, with the file name derived from the
 * URL on first request. PriorityComparator orders requests by that state code and then by
 * timestamp, so state must be set before a request is compared.
 */
package com.elderix.sdk.network;

import com.elderix.sdk.network.DownloadQueue.DownloadListener;
import com.elderix.sdk.network.DownloadQueue.DownloadRequest;

import java.util.Comparator;

public class QueuedRequest {
    /**
     * getStateCode dereferences this, so reading the code or comparing the request while state is
     * null throws a NullPointerException.
     */
    private DownloadRequest state = null;
    /**
     * Defaults to 3. PriorityComparator orders by state code and timestamp, not by this field.
     */
    private int priority = 3;
    private String name = null;
    private String fileName = null;
    private String url = null;
    /**
     * -1 marks an unknown size, which is what hasContentLength tests for.
     */
    private long contentLength = -1L;
    private long loadedBytes = 0L;
    private boolean flag = false;
    private long timestamp = 0L;
    private String key = null;
    private String tag = null;
    private DownloadListener listener = null;

    public QueuedRequest() {
    }

    public int getStateCode() {
        return this.state.getCode();
    }

    public void setState(DownloadRequest state) {
        this.state = state;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        String[] parts;
        // Derive the file name lazily from the last path segment of the URL
        if(null != this.url && null == this.fileName) {
            parts = this.url.split("/");
            this.fileName = parts[parts.length - 1];
        }

        return this.fileName;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public boolean hasContentLength() {
        return this.contentLength != -1L;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getLoadedBytes() {
        return this.loadedBytes;
    }

    public void setLoadedBytes(long loadedBytes) {
        this.loadedBytes = loadedBytes;
    }

    public DownloadListener getListener() {
        return this.listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Raw Comparator: compare casts both arguments, so anything other than a QueuedRequest throws
     * ClassCastException.
     */
    public static class PriorityComparator implements Comparator {
        public PriorityComparator() {
        }

        public int comparePriorityAndTime(QueuedRequest first, QueuedRequest second) {
            // A higher state code sorts first. With codes 2 and 5, second minus first is 3, so the
            // code-5 request goes ahead. Equal codes fall back to Long.compare, putting the
            // earlier timestamp first.
            return first.getStateCode() != second.getStateCode()?second.getStateCode() - first.getStateCode():Long.compare(first.getTimestamp(), second.getTimestamp());
        }

        @Override
        public int compare(Object first, Object second) {
            return this.comparePriorityAndTime((QueuedRequest)first, (QueuedRequest)second);
        }
    }
}
