/*
 * Sends a JSON body by HTTP POST on an executor thread and hands the parsed JSON reply to a
 * JsonCallback. run writes the body, reads the status, joins the reply lines into one string for
 * JSONObject, and the finally block disconnects and calls one of onSuccess or onFailure.
 */
package com.elderix.sdk.network;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class PostRequestTask implements Runnable {
    public final String url;
    public final JSONObject body;
    public final HttpExecutor.JsonCallback callback;

    public PostRequestTask(String url, JSONObject body, HttpExecutor.JsonCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream stream = null;
        JSONObject response = null;
        // Stays -1 when failure comes before a status, for example a malformed URL or a failed
        // write, and onFailure receives that -1.
        int responseCode = -1;

        try {
            URL requestUrl = new URL(this.url);
            if(ServerEndpoints.developMode) {
                Logger.debug("HTTP_POST[%s]", new Object[]{this.url});
            }

            connection = (HttpURLConnection)requestUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            // setDoOutput must be set before getOutputStream is called.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Calling getOutputStream opens the connection implicitly, so the following connect
            // has no effect. The body is sent as UTF-8 bytes. A null body throws here and the
            // caught exception ends in onFailure(-1).
            connection.getOutputStream().write(this.body.toString().getBytes("UTF-8"));
            connection.connect();
            responseCode = connection.getResponseCode();
            // Only 200 is accepted; every other status goes to onFailure with that code.
            if(responseCode != 200) {
                return;
            }

            StringBuilder builder = new StringBuilder();
            // The reply is decoded with InputStreamReader's default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;

            while((line = reader.readLine()) != null) {
                builder.append(line);
            }

            // A body that is not a JSON object throws here, leaving response null, so the callback
            // gets onFailure(200).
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

            if(connection != null) {
                connection.disconnect();
                connection = null;
            }

            // The callback is always notified, whatever the outcome
            if(responseCode == 200 && null != response) {
                // The callback runs on the executor's thread.
                this.callback.onSuccess(response);
            } else {
                this.callback.onFailure(responseCode);
            }

        }

    }
}
