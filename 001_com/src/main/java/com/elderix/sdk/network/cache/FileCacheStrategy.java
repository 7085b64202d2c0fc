/*
 * CacheStrategy that treats a request as cached when FileUtil2.matchesFileContent accepts its file
 * name and tag. Its waiting and validation behaviour depends on the ServerEndpoints.ddad flag.
 */
package com.elderix.sdk.network.cache;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.contract.CacheStrategy;
import com.elderix.sdk.network.QueuedRequest;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.FileUtil2;

import java.io.File;
import java.io.IOException;

public class FileCacheStrategy implements CacheStrategy {

	@Override
	public void waitForDownload(QueuedRequest request)
			throws InterruptedException {
		// In ddad mode this polls every 500 ms while the content does not match, the file exists
		// and it was modified within the last 3 seconds. A file left untouched for 3 s therefore
		// ends the wait even if it still does not match.
		if(ServerEndpoints.ddad) {
			File file = null;
			while(!FileUtil2.matchesFileContent(request.getName(), request.getTag()) &&
					(file = new File(request.getName())) != null && file.exists() &&
							(System.currentTimeMillis() - file.lastModified()) < 3000 ) {
				Thread.sleep(500);
			}
		}
	}



	@Override
	public boolean isCached(QueuedRequest request) {
		return (request != null && request.getName() != null &&
				FileUtil2.matchesFileContent(request.getName(), request.getTag()));

	}



	@Override
	public boolean validateFile(File file, QueuedRequest request, long contentLength)
			throws IOException {
		// In ddad mode a downloaded file is never accepted here.
		if(ServerEndpoints.ddad) {
			return false;
		}	
		else if (request.getLoadedBytes() == contentLength) {
			// When the full length has arrived but the tag differs from the file's MD5, the file
			// is truncated to empty, loadedBytes is reset to 0, and false is returned. A null tag
			// accepts any complete file.
			if(request.getTag() != null && !request.getTag().equals(DeviceInfo2.getFileMd5(request.getName()))) {
				file.delete();
				file.createNewFile();
				request.setLoadedBytes(0);
			}
			else {
				return true;			
			}
		}
		return false;
	}

}
