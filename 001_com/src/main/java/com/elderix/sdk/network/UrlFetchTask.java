/*
 * Runnable that performs an HTTP GET on a URL, follows 301/302/303 redirects by hand up to a fixed
 * number of attempts, and passes the result to a HttpExecutor.StringCallback. Each pass of the
 * loop opens a fresh connection after closing the previous one. A 2xx body is read line by line,
 * through MultiMemberGZIPInputStream when the server reports gzip encoding, and the lines are
 * joined. The finally block invokes the callback once per run: onSuccess with the body, or
 * onFailure with the last response code, which stays -1 if no status was received.
 */
package com.elderix.sdk.network;

import com.elderix.sdk.ad.MultiMemberGZIPInputStream;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.util.HttpClient;
import com.elderix.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class UrlFetchTask implements Runnable {
    final String url;
    final HttpExecutor.StringCallback callback;
    public UrlFetchTask(final String url, HttpExecutor.StringCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {

        // Caps the total number of attempts: the loop condition allows five passes, which is the
        // initial request plus at most four redirects.
        final int MAX_REDIRECT_COUNT = 5;

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        String responseBody = null;
        // The value -1 marks that no HTTP status was obtained, for example when the connection
        // fails, and it is what onFailure receives in that case.
        int responseCode = -1;
        InputStream in = null;
        String strUrl = this.url;

        try {
            int redirectCount = 0;
            do {
                URL url = new URL(strUrl);
                if(ServerEndpoints.developMode) {
                    Logger.debug("HTTP_GET[%s]", strUrl);
                }
                // A redirect reuses this loop, so the connection from the previous hop is released
                // before the next one is opened.
                if ( conn != null ) {
                    conn.disconnect();
                    conn = null;
                }
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(60 * 1000);
                conn.setRequestMethod("GET");
                // Redirects are followed by hand, so each hop counts against MAX_REDIRECT_COUNT
                // and its target is resolved through HttpClient.resolveRedirect.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
                conn.addRequestProperty("Accept-Encoding", "gzip");
                conn.connect();

                responseCode = conn.getResponseCode();
                if(responseCode >= 200 && responseCode < 300) {
                    String encoding = conn.getContentEncoding();
                    StringBuilder response = new StringBuilder();

                    BufferedReader reader = null;
                    // Content-Encoding is matched case-insensitively as a substring. Gzip bodies
                    // are decoded as UTF-8, while plain bodies use the platform default charset.
                    if (encoding != null && encoding.toLowerCase().indexOf("gzip") != -1) {
                        InputStream rawStream = conn.getInputStream();
                        in = new MultiMemberGZIPInputStream(rawStream);
                        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                        reader = new BufferedReader(isr);
                    }
                    else {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    }

                    String line;
                    // readLine drops line terminators, so the body is the lines joined with no
                    // separators; for example, "a\nb" becomes "ab".
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    responseBody = response.toString();

                    // A 2xx response ends the loop, and a non-null responseBody is what the
                    // finally block treats as success.
                    break;
                }
                else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // A null resolution ends the loop with responseBody still null, so the
                    // callback gets onFailure with the 3xx code.
                    strUrl = HttpClient.resolveRedirect(conn, strUrl);
                    if (strUrl == null) {
                        break;
                    }
                }
                else {
                    // Any other status, such as 4xx, 5xx or a 3xx like 304, stops the loop without
                    // retrying and is reported as a failure.
                    break;
                }
            } while (++redirectCount < MAX_REDIRECT_COUNT);

            // use inputStream as a dummy; never been used!
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                } finally {
                    inputStream = null;
                }

            }
        }
        catch (Exception exp) {
            // failures are reported through the callback below
        } finally {
            // Only the gzip path assigns in, so only that stream is closed explicitly before the
            // connection is disconnected.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                } finally {
                    in = null;
                }

            }

            if (conn != null) {
                conn.disconnect();
                conn = null;
            }

            // Exceptions are swallowed above, so a failure during the read leaves the body null
            // and is reported as onFailure with the status already received, for example 200.
            if (responseBody != null) {
                this.callback.onSuccess(responseBody);
            }
            else {
                this.callback.onFailure(responseCode);	
            }
        }
    }
}
