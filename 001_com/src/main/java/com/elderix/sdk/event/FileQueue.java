package com.elderix.sdk.event;

import com.elderix.sdk.callback.EventListener;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.util.FileUtil2;
import com.elderix.sdk.util.HttpClient;
import com.elderix.sdk.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps events on disk, one JSON object a line, until they are uploaded. upload() turns the
 * current file into a batch and POSTs every batch to the endpoint as {"events": [...]}; a batch is
 * deleted only once it has been sent, so a failed upload is tried again on the next call.
 */
public class FileQueue {

    private File dir = null;
    private String endpoint = null;
    private EventListener listener = null;

    public FileQueue(File dir, String endpoint, EventListener listener) {
        this.dir = dir;
        this.endpoint = endpoint;
        this.listener = listener;
        dir.mkdirs();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void append(String event) throws IOException {
        if (!FileUtil2.writeFileWithMode(new File(dir, "events").getPath(), event + "\n", true)) {
            throw new IOException("cannot write events to " + dir);
        }
    }

    /**
     * Runs the requests on the calling thread. True when at least one batch was sent and none
     * failed.
     */
    public boolean upload() throws Exception {
        // Only the rename holds the lock, so appends go on into a new file while batches are sent.
        synchronized (this) {
            File current = new File(dir, "events");
            if (current.exists()) {
                current.renameTo(new File(dir, "batch_" + System.currentTimeMillis()));
            }
        }

        String[] names = dir.list();
        if (names == null) return false;
        Arrays.sort(names);

        boolean sent = false;
        HttpClient client = new HttpClient(ServerEndpoints.developMode);
        for (String name : names) {
            if (!name.startsWith("batch_")) continue;
            File batch = new File(dir, name);

            JSONArray events = new JSONArray();
            for (String line : FileUtil2.readFileLines(batch.getPath(), "\n", "UTF-8").split("\n")) {
                if (line.length() > 0) events.put(new JSONObject(line));
            }

            if (events.length() > 0) {
                boolean ok = client.post(endpoint, new JSONObject().put("events", events), new HttpClient.JsonCallback() {
                    @Override
                    public void onSuccess(int responseCode, String responseBody) {
                        try {
                            if (listener != null) listener.onResponse(new JSONObject(responseBody));
                        } catch (Exception e) {
                            Logger.logThrowable(e);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String responseBody, Exception e) {
                    }
                });
                if (!ok) return false;
                sent = true;
            }
            batch.delete();
        }
        return sent;
    }
}
