/*
 * On config load, and only while ServerEndpoints.ddad is set, a background thread reads
 * "<token>.time" timestamp files in the creative directory and marks tokens older than the
 * time-to-live. It deletes their "<token>_" files and time files. For each deleted time file it
 * removes that ad id from the config and dispatches AD_REMOVE.
 */
package com.elderix.sdk.handler.cleanup;

import android.os.Bundle;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.contract.ConfigListener;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.FileUtil2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

public class CacheCleaner implements ConfigListener {

	@Override
	public void onLoaded(final Scheduler scheduler) {
		if (ServerEndpoints.ddad) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					String root = DeviceInfo2.getInstance(scheduler.getContext()).getCreativeDir();
					// default time-to-live: 6 hours
					long fileTtl = 21600000L;
					if (scheduler != null && scheduler.getConfig() != null && scheduler.getConfig().getSdkConfig() != null) {
						// The SDK config's minimum TTL replaces the default whenever a config is
						// available.
						fileTtl = scheduler.getConfig().getSdkConfig().getMinimumTtl();
					}
					File cache = new File(root);
					if (cache.exists() && cache.isDirectory()) {
						// load time files
						File[] files = cache.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								// Requiring a longer name excludes a bare ".time", which would
								// give an empty token.
								if(filename.length() > ".time".length() && filename.endsWith(".time")) {
									return true;
								}
								return false;
							}
						});
						if (files == null || files.length == 0) {
							return;
						}
						// find expired
						Set<String> tokensToBeRemoved = new HashSet<String>();
						for (File f : files) {
							try {
								String content = FileUtil2.readFile(f.getAbsolutePath());
								if (!StringUtils.isEmpty(content)) {
									long ts = Long.parseLong(content);
									// Example: "42.time" holding 1000, with a current time of
									// 21601001, gives a difference of 21600001. That exceeds the
									// default TTL, so token "42" is marked.
									if (scheduler.getConfig().getCurrentTime() - ts > fileTtl) {
										tokensToBeRemoved.add(f.getName().substring(0, f.getName().indexOf(".time")));
									}
								}
							} catch(Exception e) {
								if(ServerEndpoints.developMode) {
									Logger.logThrowable(e);
								}
							}
						}
						if (tokensToBeRemoved.size() > 0) {
							// delete related files
							File[] filesToBeRemoved = cache.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String filename) {
									// An underscore past index zero guarantees a non-empty prefix.
									// That prefix is matched against the tokens, so
									// "42_banner.png" goes for token "42".
									if(filename.indexOf("_") > 0) {
										return true;
									}
									return false;
								}
							});
							if (filesToBeRemoved != null && filesToBeRemoved.length > 0) {
								for (File f : filesToBeRemoved) {
									if (tokensToBeRemoved.contains(f.getName().split("_")[0])) {
										if (f.delete()) {
											if(ServerEndpoints.developMode) {
												Logger.warn("remove file [%s]", f.getName());
											}
										}
									}
								}
							}
							for (String token : tokensToBeRemoved) {
								// The path is built by plain concatenation, so root must end with
								// a separator.
								File timeFile = new File(String.format("%s%s%s", root, token, ".time"));
								if (timeFile != null && timeFile.exists() && timeFile.delete()) {
									if(ServerEndpoints.developMode) {
										Logger.warn("remove file [%s]", timeFile.getName());
									}
									// The ad is removed and announced only once its time file is
									// deleted; otherwise it stays registered.
									if (scheduler != null) {
										int adId = Integer.parseInt(token);
										// update ad config
										if (scheduler.getConfig() != null) {
											scheduler.getConfig().removeAd(adId);
										}
										// broadcast event message
										if (scheduler.getEventBus() != null) {
											Bundle bundle = new Bundle();
											bundle.putInt("type", EventBus.EventType.AD_REMOVE.ordinal());
											bundle.putInt("adid", adId);
											scheduler.getEventBus().dispatch(bundle);
                                        }
									}
								}
							}
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Config updates trigger no cleanup; only onLoaded runs it.
	 */
	@Override
	public void onUpdated(Scheduler scheduler) {
		// dummy
	}
}
