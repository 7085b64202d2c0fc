/*
 * Hands each GET, POST or fetch to the injected ExecutorService as its own task, so every method
 * returns at once and GET and POST results arrive later through their callbacks. The synchronized
 * methods only serialize submission; the requests themselves may run in parallel as far as the
 * executor allows.
 */
package com.elderix.sdk.network;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class HttpExecutor {
    ExecutorService executor = null;

    public HttpExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public synchronized void get(String url, String query, HttpExecutor.JsonCallback callback) {
        this.executor.execute(new GetRequestTask(url, query, callback));
    }

    public synchronized void post(String url, JSONObject body, HttpExecutor.JsonCallback callback) {
        this.executor.execute(new PostRequestTask(url, body, callback));
    }

    public synchronized void fetch(String url, HttpExecutor.StringCallback callback) {
        this.executor.execute(new UrlFetchTask(url, callback));
    }

    public interface StringCallback {
        void onSuccess(String result);

        void onFailure(int statusCode);
    }

    public interface JsonCallback {
        void onSuccess(JSONObject result);

        void onFailure(int statusCode);
    }
}
