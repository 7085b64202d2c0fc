/*
 * Performs one HTTP GET on an executor thread and reports the parsed JSON reply to a JsonCallback.
 * The full URL is fixed at construction. run opens the connection, asks for gzip, and reads and
 * parses the body. Its finally block closes the gzip stream, disconnects and then picks onSuccess
 * or onFailure.
 */
package com.elderix.sdk.network;

import com.elderix.sdk.ad.MultiMemberGZIPInputStream;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class GetRequestTask implements Runnable {
    final String url;
    final HttpExecutor.JsonCallback callback;

    public GetRequestTask(String baseUrl, String query, HttpExecutor.JsonCallback callback) {
        // No separator is inserted, so any "?" or "&" must already be in baseUrl or query; a null
        // query adds nothing.
        this.url = baseUrl + (null == query ? "" : query);
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream stream = null;
        JSONObject response = null;
        // Stays -1 when the URL or connection fails before a status arrives, and that -1 is what
        // onFailure then receives.
        int responseCode = -1;
        InputStream gzipStream = null;

        try {
            URL requestUrl = new URL(this.url);
            if(ServerEndpoints.developMode) {
                Logger.debug("HTTP_GET[%s]", new Object[]{this.url});
            }

            connection = (HttpURLConnection)requestUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply is reported through onFailure with its
            // own code.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Accept-Encoding", "gzip");
            connection.connect();
            responseCode = connection.getResponseCode();
            // Only 200 counts as success, so another 2xx such as 204 also ends in onFailure; the
            // early return still runs the finally block.
            if(responseCode != 200) {
                return;
            }

            String contentEncoding = connection.getContentEncoding();
            StringBuilder builder = new StringBuilder();
            String line = null;
            BufferedReader reader = null;
            // The check ignores case and matches a substring, so "gzip" or "x-gzip" both pick the
            // decompressing reader, which decodes as UTF-8; the plain branch uses
            // InputStreamReader's default charset.
            if(contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
                InputStream inputStream = connection.getInputStream();
                gzipStream = new MultiMemberGZIPInputStream(inputStream);
                InputStreamReader streamReader = new InputStreamReader(gzipStream, "UTF-8");
                reader = new BufferedReader(streamReader);
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            // readLine drops line breaks, so the lines are joined with nothing between them; this
            // leaves JSON intact because raw newlines may only sit between tokens.
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }

            // If parsing throws, response stays null while responseCode is already 200, so the
            // callback gets onFailure(200).
            response = new JSONObject(builder.toString());
            return;
        } catch (Exception e) {
        } finally {
            if(null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            if(null != gzipStream) {
                try {
                    gzipStream.close();
                } catch (IOException e) {
                }
            }

            if(connection != null) {
                connection.disconnect();
                connection = null;
            }

            // The callback is always notified, whatever the outcome
            if(responseCode == 200 && null != response) {
                // The callback runs on the executor's thread, not the caller's.
                this.callback.onSuccess(response);
            } else {
                this.callback.onFailure(responseCode);
            }

        }

    }
}
