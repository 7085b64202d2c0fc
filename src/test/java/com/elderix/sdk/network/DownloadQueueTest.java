package com.elderix.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderix.sdk.StandIn;
import com.elderix.sdk.util.DeviceInfo2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
  private static final String SPLASH_MD5 = "eceb0c706cac0b03e3f518c034472291";

  /** Downloads the stand-in's splash.png to name; the future holds 0 when completed, else the failure reason. */
  private static int download(String name, String md5) throws Exception {
    AdServer server = StandIn.start();
    final CompletableFuture<Integer> result = new CompletableFuture<>();
    QueuedRequest request = new QueuedRequest();
    request.setUrl(server.baseUrl() + "/creatives/splash.png");
    request.setName(name);
    request.setKey("1001");
    request.setTag(md5);
    // The content length is the size that the campaign JSON in ViewRig gives for splash.png.
    request.setContentLength(1081);
    request.setState(new DownloadQueue.DownloadRequest(false, 1, 5, 0, 100, 0));
    request.setListener(new DownloadQueue.DownloadListener() {
      @Override public boolean onStart(QueuedRequest task) { return true; }
      @Override public void onProgress(QueuedRequest task) { }
      @Override public void onCompleted(QueuedRequest task) { result.complete(0); }
      @Override public void onFailed(QueuedRequest task, int reason) { result.complete(reason); }
    });
    DownloadQueue queue = new DownloadQueue(RuntimeEnvironment.getApplication(), 0, 50L * 1024 * 1024);
    queue.beginBatch();
    queue.enqueue(request);
    // If neither callback fires within 10 seconds, get throws TimeoutException and the test fails.
    int reason = result.get(10, TimeUnit.SECONDS);
    server.stop();
    return reason;
  }

  private static File creative(String fileName) {
    File file = new File(DeviceInfo2.getInstance(RuntimeEnvironment.getApplication()).getCreativeDir() + fileName);
    // A missing file makes delete return false, which is ignored.
    file.delete();
    return file;
  }

  @Test
  public void resumeTakesTheWholeFileWhenTheServerIgnoresTheRange() throws Exception {
    File file = creative("1001_partial.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[100]);   // a broken first part: the server's 200 reply replaces it
    }
    assertEquals(0, download(file.getPath(), SPLASH_MD5));
    byte[] expected = Files.readAllBytes(new File("stubs/data/creatives/splash.png").toPath());
    // A full byte match shows that the 100-byte part was replaced rather than kept in front of the
    // served bytes.
    assertTrue(java.util.Arrays.equals(expected, Files.readAllBytes(file.toPath())));
  }

  @Test
  public void fileWithAWrongMd5IsNotKept() throws Exception {
    File file = creative("1001_bad.png");
    assertEquals(DownloadQueue.REASON_MD5, download(file.getPath(), "00000000000000000000000000000000"));
    // A download that fails its checksum leaves no file behind.
    assertFalse(file.exists());
  }
}
