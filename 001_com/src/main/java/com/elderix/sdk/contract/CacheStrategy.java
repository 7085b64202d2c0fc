/*
 * Contract consulted per QueuedRequest to wait on a download in progress, check whether its
 * content is already cached, and validate a downloaded file against the expected content length.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.network.QueuedRequest;

import java.io.File;
import java.io.IOException;

public interface CacheStrategy {
	void waitForDownload(QueuedRequest request) throws InterruptedException;
	boolean isCached(QueuedRequest request);
	boolean validateFile(File file, QueuedRequest request, long contentLength) throws IOException;
}
