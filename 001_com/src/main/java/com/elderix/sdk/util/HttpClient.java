/*
 * Sends JSON POSTs and plain GETs over HttpURLConnection and follows 301, 302 and 303 redirects by
 * hand, for at most ten hops. A relative Location goes through resolveRedirect, normalizeUri,
 * resolveUri and removeDotSegments in that order. postWithRetries repeats postWithRedirects with a
 * delay kept in the instance field retryDelayMs, so back-off carries over between calls on one
 * client. post makes a single attempt and hands the real response body to a JsonCallback.
 */
package com.elderix.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Stack;

import org.json.JSONObject;

public class HttpClient {
    private boolean verbose = false;
    /**
     * Read timeout applied to every connection opened afterwards; the connect timeout is fixed at
     * 5000 ms in openConnection.
     */
    private int readTimeoutMs = 10000;
    /**
     * Wait between failed POST attempts. It grows by 5000 ms per failure up to 180000 ms and
     * returns to 5000 ms only after a successful postWithRetries call.
     */
    private long retryDelayMs = 5000;

    public HttpClient(boolean verbose) {
        this.verbose = verbose;
    }

    public HttpClient(boolean verbose, int readTimeoutMs) {
        this.verbose = verbose;
        this.setReadTimeoutMs(readTimeoutMs);
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * post passes the real status and body; postWithRetries reports only 200 with "{}" on success,
     * or -1 with "" and no exception on failure.
     */
    public interface JsonCallback {
        void onSuccess(int responseCode, String responseBody);
        void onFailure(int responseCode, String responseBody, Exception e);
    }

    public static String resolveRedirect(HttpURLConnection connection, String url) {
        String redirect = null;

        try {
            // Spaces are escaped first because new URI rejects a literal space.
            String redirectUri = connection.getHeaderField("Location").replaceAll(" ", "%20");

            URI redirectUrl = new URI(redirectUri);
            if (!redirectUrl.isAbsolute()) {
                // Only relative targets are resolved, against the request URL with its fragment
                // removed.
                redirectUrl = resolveUri(normalizeUri(new URI(url), true), redirectUrl);
            }

            redirect = redirectUrl.toString();
        } catch (Exception e) {
        }

        return redirect;
    }

    public boolean getWithRedirects(String url, int redirectCount) {
        boolean success = false;

        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            // Callers start at 0, so up to ten redirects are followed before this returns false.
            if (redirectCount >= 10) {
                return false;
            }

            connection = openConnection(url, "GET");

            connection.connect();

            int responseCode = connection.getResponseCode();
            if (isRedirectCode(responseCode)) {
                // try redirect url
                String redirectUrl = resolveRedirect(connection, url);

                // A redirect whose target cannot be worked out counts as success, the same as in
                // postWithRedirects.
                if (redirectUrl == null) {
                    return true;
                }

                redirectCount += 1;
                // The recursive call runs inside this try, so the finally disconnects this hop's
                // connection only after the later hops return.
                return getWithRedirects(redirectUrl, redirectCount);
            }
            else if (isSuccessCode(responseCode) || responseCode == 400) {
                success = true;
                return success;
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        } finally {
            closeQuietly(reader, connection);
        }

        return success;
    }

    /**
     * Makes up to maxRetry+1 attempts. From a fresh client, maxRetry 2 gives three attempts with
     * waits of 5, 10 and 15 seconds, one after each failure including the last. A negative
     * maxRetry makes no attempt and reports failure. The sleeps block the calling thread.
     */
    public boolean postWithRetries(String url, JSONObject requestJson, JsonCallback callback, int maxRetry) {
        boolean success = false;

        int retryCount = maxRetry;

        while (retryCount >= 0) {
            success = postWithRedirects(url, requestJson, 0);

            if (success) {
                break;
            }

            retryCount--;

            try {
                Thread.sleep(retryDelayMs);
            } catch (Exception e) {
                if (verbose) {
                    Logger.logThrowable(e);
                }
            }
            // Near the cap, 175000 grows to 180000 and stays there; the grown value remains in the
            // field for the next call unless this call succeeds.
            retryDelayMs += 5000;
            if (retryDelayMs > 180000)
                retryDelayMs = 180000;
        }
        if (success) {
            retryDelayMs = 5000;
        }
        if(callback != null) {
            if (success) {
                // The response body is never read on this path, so the callback gets a fixed code
                // and body.
                callback.onSuccess(200, "{}");
            } else {
                callback.onFailure(-1, "", null);
            }
        }

        return success;
    }

    /**
     * Each hop sends the same JSON body with POST to the new URL. Every exception is swallowed and
     * returns false, which the retry loop counts as a failed attempt.
     */
    private boolean postWithRedirects(String url, JSONObject requestJson, int redirectCount) {
        boolean success = false;

        HttpURLConnection connection = null;
        OutputStream out = null;

        BufferedReader reader = null;

        try {
            if(verbose) {
                Logger.warn("URL[%s] redirectCount[%d]", url, redirectCount);
            }

            if (redirectCount >= 10) {
                return false;
            }

            connection = openConnection(url, "POST");
            enableIO(connection);
            setJsonHeaders(connection);
            // Opening the output stream sends the request; getResponseCode then waits for the
            // reply within readTimeoutMs.
            writeBody(connection, out, requestJson);

            int responseCode = connection.getResponseCode();
            if(isRedirectCode(responseCode)) {
                // try redirect url
                String redirectUrl = resolveRedirect(connection, url);

                if(redirectUrl == null) {
                    return true;
                }

                redirectCount += 1;
                return postWithRedirects(redirectUrl, requestJson, redirectCount);
            }
            else if(isSuccessCode(responseCode)){
                success = true;
                return success;
            }
        } catch (Exception e) {

        } finally {
            closeQuietly(reader, connection);
        }

        return success;
    }

    /**
     * Single attempt with no retries and no redirect following, so a 3xx ends in onFailure with
     * that status and its message.
     */
    public boolean post(String url, JSONObject requestJson, JsonCallback callback) {
        HttpURLConnection connection = null;
        OutputStream out = null;

        BufferedReader reader = null;

        // Stays 0 when the failure comes before any status, so onFailure then receives code 0 and
        // the exception's message.
        int responseCode = 0;
        try {
            if(verbose) {
                Logger.warn("URL[%s]", url);
            }

            connection = openConnection(url, "POST");
            enableIO(connection);
            setJsonHeaders(connection);
            writeBody(connection, out, requestJson);

            responseCode = connection.getResponseCode();
            if(isSuccessCode(responseCode)) {
                StringBuilder response = new StringBuilder();

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                String line;
                // readLine strips line breaks, so a multi-line body is joined without separators:
                // "a\nb" arrives as "ab".
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                reader = null;

                String responseBody = response.toString();

                if(callback != null) {
                    callback.onSuccess(responseCode, responseBody);
                }

                return true;
            }

            notifyCallback(callback, responseCode, connection.getResponseMessage(), null);
            return false;
        } catch (Exception e) {
            notifyCallback(callback, responseCode, e.getMessage(), e);
            return false;
        } finally {
            closeQuietly(reader, connection);
        }
    }

    private void notifyCallback(JsonCallback callback, int code, String message, Exception exception) {
        if(callback != null) callback.onFailure(code, message, exception);
    }

    private void enableIO(HttpURLConnection connection) {
        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    private void setJsonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
    }

    /**
     * The out parameter is only used as a local variable; the stream is opened, written as UTF-8
     * bytes, flushed and closed here.
     */
    private void writeBody(HttpURLConnection connection, OutputStream out, JSONObject requestJson) {
        try {
            out = connection.getOutputStream();
            out.write(requestJson.toString().getBytes("UTF-8"));
            out.flush();
            out.close();
            out = null;
        } catch (Throwable t) {
            // An IOException leaves this method undeclared, so the caller's catch receives the
            // original exception, not a wrapper.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private HttpURLConnection openConnection(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestMethod(method);
        // Automatic redirects are off; the redirect methods above depend on seeing the 3xx status
        // themselves.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Errors while closing the reader are ignored, and a non-null connection is then disconnected.
     */
    private void closeQuietly(BufferedReader reader, HttpURLConnection connection) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }

        disconnect(connection);
    }

    private void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Only 301, 302 and 303 count as redirects; 307 and 308 are handled like any other non-2xx
     * code.
     */
    private boolean isRedirectCode(int code) {
        return code !=HttpURLConnection.HTTP_OK &&
                (code == HttpURLConnection.HTTP_MOVED_TEMP ||
                code == HttpURLConnection.HTTP_MOVED_PERM ||
                code == HttpURLConnection.HTTP_SEE_OTHER);
    }

    private boolean isSuccessCode(int code) {
        // True for 200 through 299 inclusive.
        return HttpURLConnection.HTTP_OK <= code && code < 300;
    }

    private static URI normalizeUri(final URI uri, final boolean dropFragment)
            throws URISyntaxException {
        if (uri == null) {
            throw new IllegalArgumentException("URI may nor be null");
        }
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        final int port = uri.getPort();
        final String path = uri.getRawPath();
        final String query = uri.getRawQuery();
        final String fragment = dropFragment ? null : uri.getRawFragment();
        final StringBuilder buffer = new StringBuilder();
        if (host != null) {
            if (scheme != null) {
                buffer.append(scheme).append("://");
            }
            buffer.append(host);
            if (port > 0) {
                buffer.append(':').append(port);
            }
        }
        if (path != null) {
            if (!path.startsWith("/")) {
                buffer.append('/');
            }
            buffer.append(path);
        } else {
            buffer.append('/');
        }
        if (query != null) {
            buffer.append('?').append(query);
        }
        if (fragment != null) {
            buffer.append('#').append(fragment);
        }
        return new URI(buffer.toString());
    }

    private static URI resolveUri(final URI base, final URI reference) {
        if (base == null) {
            throw new IllegalArgumentException("Base URI may nor be null");
        }
        if (reference == null) {
            throw new IllegalArgumentException("Reference URI may nor be null");
        }
        final String s = reference.toString();

        if (s.startsWith("?")) {
            String baseUri = base.toString();
            // query only -> overwrite existing query
            int i = baseUri.indexOf('?');
            return URI.create(i > -1 ? baseUri.substring(0, i) + reference.toString() : baseUri
                    + reference.toString());
        }

        // An empty reference is resolved as # and the # is then cut off, giving the base back.
        final boolean emptyReference = s.length() == 0;
        URI ref = reference;
        if (emptyReference) {
            ref = URI.create("#");
        }
        URI result = base.resolve(ref);
        if (emptyReference) {
            String resolvedString = result.toString();
            result = URI.create(resolvedString.substring(0, resolvedString.indexOf('#')));
        }
        return removeDotSegments(result);
    }

    /**
     * Drops empty and . segments and lets .. remove the previous one, never going above the root.
     * For example, /a/./b/../c/ becomes /a/c; the rebuilt path has no trailing slash.
     */
    private static URI removeDotSegments(URI uri) {
        String path = uri.getPath();

        if ((path == null) || (path.indexOf("/.") == -1)) {
            // No dot segments to remove
            return uri;
        }

        String[] inputSegments = path.split("/");
        Stack<String> outputSegments = new Stack<String>();

        for (int i = 0; i < inputSegments.length; i++) {
            if ((inputSegments[i].length() == 0) || (".".equals(inputSegments[i]))) {
                // Do nothing
            } else if ("..".equals(inputSegments[i])) {
                if (!outputSegments.isEmpty()) {
                    outputSegments.pop();
                }
            } else {
                outputSegments.push(inputSegments[i]);
            }
        }

        StringBuilder outputBuffer = new StringBuilder();

        for (String outputSegment : outputSegments) {
            outputBuffer.append('/').append(outputSegment);
        }

        try {
            return new URI(uri.getScheme(), uri.getAuthority(), outputBuffer.toString(), uri.getQuery(),
                    uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
