/*
 * Runs HTTP GET and POST requests for JSON on an ExecutorService supplied by the caller, and
 * reports each outcome through a ResponseCallback. get and post wrap their arguments in a task and
 * submit it. Each task opens its own HttpURLConnection, reads the whole body and parses it as a
 * JSONObject. Exactly one callback method fires per task, from the finally block on the executor
 * thread: onSuccess only for status 200 with parsed JSON, otherwise onFailure with the status
 * code, or -1 if no status was read.
 */
package com.elderix.sdk.adcache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import com.elderix.sdk.ad.MultiMemberGZIPInputStream;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.util.Logger;

public class HttpExecutor {

	/**
	 * Callbacks run on the executor's worker thread, not on the thread that called get or post.
	 */
	public static abstract interface ResponseCallback {
	
		public void onSuccess(JSONObject response);

		public void onFailure(int code);

	}
	
	private class GetTask implements Runnable {

		public final String url;
		public final ResponseCallback callback;

		public GetTask(String url, String params, ResponseCallback callback) {
			// params is appended verbatim with no separator or encoding, so it must already carry
			// its own "?" or "&"; for example, "/ads" plus "?id=3" gives "/ads?id=3", and null
			// appends nothing.
			this.url = url + (params == null ? "" : params);
			this.callback = callback;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			InputStream gzipStream = null;

			int code = -1;
			JSONObject res = null;
			try {
				URL serverUrl = new URL(this.url);
				
				if (ServerEndpoints.developMode) {
					Logger.log("HTTP_GET[%s]", this.url);
				}

				connection = (HttpURLConnection) serverUrl.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("GET");
				// Redirects are not followed, so a 3xx answer ends in onFailure with that status
				// code.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("Accept", "application/json");
				connection.addRequestProperty("Accept-Encoding", "gzip");
				connection.connect();
				
				code = connection.getResponseCode();
				// Returning here still runs the finally block, which disconnects and calls
				// onFailure with this code.
				if (code != HttpURLConnection.HTTP_OK) {
					return;
				}
				
				String contentEncoding = connection.getContentEncoding();
				StringBuilder sb = new StringBuilder();
				String line;
				BufferedReader br = null;
				
				// The Content-Encoding header decides the decoder: a gzip body is decompressed and
				// read as UTF-8, and anything else is read as is.
				if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
					InputStream rawStream = connection.getInputStream();
					gzipStream = new MultiMemberGZIPInputStream(rawStream);
					InputStreamReader isr = new InputStreamReader(gzipStream, "UTF-8");
					br = new BufferedReader(isr);
				}
				else {
					br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				}
				
				// readLine drops line terminators, so the lines are joined directly; JSON does not
				// need them between tokens.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				
				// A body that is not a JSON object throws here and is caught, which leaves res
				// null, so the finally block reports onFailure(200).
				res = new JSONObject(sb.toString());
			} catch (Exception e) {
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
				if (gzipStream != null) {
					try {
						gzipStream.close();
					} catch (IOException ignored) {
					}
				}
				if (null != connection) {
					connection.disconnect();
					connection = null;
				}

				// Any exception above, such as a malformed URL or a timeout, is swallowed and
				// leaves code at -1 or res null, so it lands in onFailure.
				if (code == 200 && null != res) {
					callback.onSuccess(res);
				} else {
					callback.onFailure(code);
				}
			}
		}
	}

	private class PostTask implements Runnable {
	
		public final String url;
		public final JSONObject body;
		public final ResponseCallback callback;

		public PostTask(String url, JSONObject body, ResponseCallback callback) {
			this.url = url;
			this.body = body;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			HttpURLConnection connection = null;
			InputStream inputStream = null;

			int code = -1;
			JSONObject res = null;
			try {
				URL serverUrl = new URL(this.url);
				
				if (ServerEndpoints.developMode) {
					Logger.log("HTTP_POST[%s]", this.url);
				}

				connection = (HttpURLConnection) serverUrl.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("POST");
				connection.setInstanceFollowRedirects(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				// The body is written before connect(); getOutputStream already opens the
				// connection, so the later connect() adds nothing. A null body throws here and
				// reports onFailure(-1).
				connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
				connection.connect();
				
				code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					return;
				}

				StringBuilder sb = new StringBuilder();
				String line;
				
				// Unlike the GET path, no Accept-Encoding is sent and the response is read with
				// the platform default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				
				res = new JSONObject(sb.toString());
			} catch (Exception e) {
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
				if (null != connection) {
					connection.disconnect();
					connection = null;
				}

				// The same outcome rule as the GET task applies: success needs both status 200 and
				// a parsed object.
				if (code == 200 && null != res) {
					callback.onSuccess(res);
				} else {
					callback.onFailure(code);
				}
			}
		}
	}
	
	private ExecutorService executor = null;
	
	public HttpExecutor(ExecutorService executor) {
		this.executor = executor;
	}
	
	/**
	 * The lock only serializes submission; the request runs on the executor without holding it, so
	 * tasks may overlap if the executor allows.
	 */
	synchronized public void get(String baseUrl, String queryString, ResponseCallback callback) {
		executor.execute(new GetTask(baseUrl, queryString, callback));
	}
	
	synchronized public void post(String baseUrl, JSONObject postBody, ResponseCallback callback) {
		executor.execute(new PostTask(baseUrl, postBody, callback));
	}
	
}
