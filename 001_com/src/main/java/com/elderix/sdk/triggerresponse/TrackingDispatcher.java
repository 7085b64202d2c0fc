/*
 * Delivers third-party tracking URLs through an on-disk queue: dispatch expands placeholders in
 * each URL, writes each one to its own file in the tracking directory, then schedules the sends in
 * the background. The context's lock guards the writing, the listing and the pending map of files
 * being sent, so two tasks do not send one file at once. A file is deleted once its request
 * succeeds or its retries run out, so files left over from earlier calls are sent by a later
 * dispatch.
 */
package com.elderix.sdk.triggerresponse;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.provider.MacroValues;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.FileUtil2;
import com.elderix.sdk.util.HttpClient;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingDispatcher {
    private static Pattern placeholderPattern = null;

    public static void dispatch(TriggerContext context, final String[] tracking) {
        TrackingDispatcher.writeTrackingFiles(context, tracking);
        TrackingDispatcher.submitPendingFiles(context);
    }

    /**
     * Replaces every run of capitals, digits and underscores wrapped in %% or __ on each side. The
     * two sides need not match, so %%ID__ is also a placeholder. A key present in tokens wins;
     * otherwise the config's macro value is used.
     */
    public static String replacePlaceholders(String url, AdContext config, TokenValues tokens) {
        if (placeholderPattern == null) {
            placeholderPattern = Pattern.compile("(%%|__)[A-Z0-9_]+(%%|__)");
        }
        Matcher matcher = placeholderPattern.matcher(url);
        StringBuffer sb = new StringBuffer();
        MacroValues macroValues = config.getMacroValues();
        while (matcher.find()) {
            String placeholder = matcher.group();
            // Strips the two-character delimiters: for "%%UID%%" (length 7), substring(2, 5) gives
            // "UID".
            String key = placeholder.substring(2, placeholder.length() - 2);
            if (tokens != null && tokens.hasKey(key)) {
                // Quoted, so '$' and '\' in the value are copied as they are rather than read as
                // group references and escapes.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(tokens.getValue(key)));
            } else {
                // Used for every key when tokens is null, and for any key that tokens lacks.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(macroValues.getValue(key)));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // Each tracking URL is stored as a file in the tracking directory until it has been sent.
    public static synchronized void writeTrackingFiles(TriggerContext context, String[] tracking) {
        String dirPath = context.getTrackingDir().getAbsolutePath();
        // The same lock guards listFilesWithPrefix and the pending map, so a listing cannot run
        // while this batch is being written.
        synchronized (context.getLock()) {
            for (int i = 0; i < tracking.length; i++) {
                String trackingUrl = tracking[i];
                // Null or empty entries are skipped but still use up an index, so each file name
                // keeps its array position.
                if (!StringUtils.isEmpty(trackingUrl)) {
                    // For example, entry 2 written at millisecond T is named "t_T_2"; the index
                    // keeps names unique when several entries share one millisecond.
                    String fileName = new StringBuilder(String.valueOf(context.getFilePrefix())).append(System.currentTimeMillis()).append("_")
                            .append(i).toString();
                    // Placeholders are expanded now, so the file holds the final URL and later
                    // changes to the tokens do not alter it.
                    String fileContent = replacePlaceholders(trackingUrl, context.getRequestConfig(), context.getTokens());
                    FileUtil2.writeFile(new StringBuilder(String.valueOf(dirPath)).append("/").append(fileName).toString(),
                            fileContent);
                    // Only in develop mode is the write checked by looking for the file; a failure
                    // is only logged.
                    if (ServerEndpoints.developMode) {
                        File trackingFile = new File(new StringBuilder(String.valueOf(dirPath)).append("/").append(fileName)
                                .toString());
                        if (!trackingFile.exists() || !trackingFile.isFile()) {
                            Logger.warn("third-party tracking write error ! [%s] [%s]", fileName, fileContent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at once when the network type is unknown, leaving queued files on disk for a later
     * call. Otherwise it only schedules work: one executor task lists the files and submits one
     * send task per file, so nothing here waits for the network.
     */
    public static void submitPendingFiles(final TriggerContext context) {
        if (!context.isActive()) {
            return;
        }
        final HttpClient httpClient = new HttpClient(ServerEndpoints.developMode);
        final ConcurrentHashMap<String, Boolean> pendingMap = context.getPendingMap();
        final Object lock = context.getLock();
        context.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                List files = null;
                try {
                    // Unsent files from earlier calls are listed too; null means the directory
                    // could not be listed.
                    files = TrackingDispatcher.listFilesWithPrefix(context.getTrackingDir(), lock, context.getFilePrefix());
                    if (files == null) {
                        return;
                    }
                    Iterator i = files.iterator();
                    while (i.hasNext()) {
                        final File file = (File)i.next();
                        context.getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                // Skip files that another task is already sending.
                                synchronized (lock) {
                                    try {
                                        if (pendingMap.containsKey(file.getAbsolutePath())) {
                                            return;
                                        }
                                        // A file that is gone was already sent or dropped by a
                                        // task that listed it earlier.
                                        if (!file.exists()) {
                                            return;
                                        }
                                        // The mark is removed in the finally block below, whatever
                                        // the outcome of the send.
                                        pendingMap.put(file.getAbsolutePath(), true);
                                    } catch (Exception e) {
                                        Logger.logThrowable(e);
                                    }
                                }
                                String trackingUrl = null;
                                try {
                                    trackingUrl = FileUtil2.readFileLines(file.getAbsolutePath(), "", "UTF-8");
                                    httpClient.setReadTimeoutMs(context.getReadTimeoutMs());
                                    // --retry runs the loop retry times: with 3 it sees 2, 1 and
                                    // 0, so three attempts. A count of 0 or less makes no attempt
                                    // and leaves the file for a later call.
                                    int retry = context.getRetryCount();
                                    while (--retry >= 0) {
                                        // Going inactive stops the loop without deleting, so the
                                        // file waits for a later dispatch.
                                        if (!context.isActive()) break;
                                        // Starts at redirect depth 0; on success the file is
                                        // deleted, so it is not listed again.
                                        if (httpClient.getWithRedirects(trackingUrl, 0)) {
                                            file.delete();
                                            break;
                                        }
                                        // The file is dropped after the last failed attempt.
                                        if (retry == 0) {
                                            // The continue re-tests --retry, which drops below 0
                                            // and ends the loop.
                                            file.delete();
                                            continue;
                                        }
                                        try {
                                            // Blocks this executor thread for 5 seconds between
                                            // attempts; if interrupted, the next attempt follows
                                            // at once.
                                            Thread.sleep(5000);
                                            continue;
                                        } catch (Exception e) {
                                            Logger.logThrowable(e);
                                        }
                                        continue;
                                    }
                                } catch (Exception e) {
                                    Logger.logThrowable(e);
                                } finally {
                                    synchronized (lock) {
                                        // Cleared even when reading or sending throws, so a file
                                        // still on disk can be picked up by a later dispatch.
                                        pendingMap.remove(file.getAbsolutePath());
                                    }
                                }
                            }
                        });
                        continue;
                    }
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }
        });
    }

    /**
     * Returns the files whose names start with prefix, sorted by name, or null when the directory
     * cannot be listed. The lock is held only while listing and sorting.
     */
    static List<File> listFilesWithPrefix(File dir, Object lock, final String prefix) {
        List files = null;
        synchronized (lock) {
            File[] matching = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(prefix);
                }
            });
            if (matching != null) {
                files = Arrays.asList(matching);
                Collections.sort(files, new Comparator() {
                    @Override
                    public int compare(Object first, Object second) {
                        return TrackingDispatcher.compareFiles((File)first, (File)second);
                    }
                });
            }
            return files;
        }
    }

    private static int compareFiles(File f1, File f2) {
        // Plain string order: within one millisecond "t_T_10" sorts before "t_T_2", and timestamps
        // sort correctly only while they have the same number of digits.
        return f1.getName().compareTo(f2.getName());
    }
}
