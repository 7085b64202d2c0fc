/*
 * Tests that VastParser.loadAd reports failures through VastCallback.onError instead of onSuccess.
 * Each test starts an AdServer, runs loadAd on a single-thread HttpExecutor and completes a
 * CompletableFuture from whichever callback fires, so the 10 s get also bounds how long a missing
 * callback can stall the test.
 */
package com.elderix.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.sdk.StandIn;
import com.elderix.sdk.network.HttpExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
  @Test
  public void failuresReachTheCallback() throws Exception {
    AdServer server = StandIn.start();
    final CompletableFuture<Object> result = new CompletableFuture<>();
    // The path is not served, so the HTTP status of the failed fetch, 404, reaches onError as its
    // code.
    VastParser.loadAd(new HttpExecutor(Executors.newSingleThreadExecutor()), server.baseUrl() + "/vast/missing.xml", null,
        new VastParser.VastCallback() {
          @Override public void onSuccess(JSONObject ad) { result.complete(ad); }
          @Override public void onError(int code) { result.complete(code); }
        });
    assertEquals(404, result.get(10, TimeUnit.SECONDS));
    assertTrue(server.requests().toString().contains("/vast/missing.xml"));
    server.stop();
  }

  @Test
  public void aWrapperThatPointsAtItselfFails() throws Exception {
    // StandIn.copy() gives a directory that StandIn.start(data.toFile()) then serves, so a new
    // VAST file can be added to it first.
    Path data = StandIn.copy();
    // ${BASE} is filled with the server's base URL when served, so the wrapper's tag URI points
    // back at this same file.
    Files.write(data.resolve("vast/loop.xml"), ("<VAST version=\"3.0\"><Ad id=\"loop\"><Wrapper>"
        + "<VASTAdTagURI>${BASE}/vast/loop.xml</VASTAdTagURI></Wrapper></Ad></VAST>").getBytes("UTF-8"));
    AdServer server = StandIn.start(data.toFile());
    final CompletableFuture<Object> result = new CompletableFuture<>();
    VastParser.loadAd(new HttpExecutor(Executors.newSingleThreadExecutor()), server.baseUrl() + "/vast/loop.xml", null,
        new VastParser.VastCallback() {
          @Override public void onSuccess(JSONObject ad) { result.complete(ad); }
          @Override public void onError(int code) { result.complete(code); }
        });
    // Instead of following the wrapper back to itself without end, the parser reports -1.
    assertEquals(-1, result.get(10, TimeUnit.SECONDS));
    server.stop();
  }
}
