package com.elderix.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DebugServer;

/**
 * A frame with a 16-bit length and the frame after it are each read whole; a listener may close
 * the client; a refused connection reaches the listener instead of blocking the caller for ever.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
  @Test(timeout = 30000)
  public void readsLongFramesWholeAndReportsARefusedConnection() throws Exception {
    DebugServer server = DebugServer.start(0);
    String url = server.url();
    final Exception[] error = new Exception[1];
    final WebSocketClient[] client = new WebSocketClient[1];
    new WebSocketClient(url, null, (ex, c) -> client[0] = c);
    char[] text = new char[300];
    Arrays.fill(text, 'x');
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(new byte[] {(byte) 0x81, 126, 1, 44});
    bytes.write(new String(text).getBytes("UTF-8"));
    bytes.write(new byte[] {(byte) 0x8A, 2, 'o', 'k'});
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(new String(text), new String(client[0].readFrame(in).payload, "UTF-8"));
    WebSocketClient.Frame pong = client[0].readFrame(in);
    assertEquals(10, pong.opcode);
    assertEquals("ok", new String(pong.payload, "UTF-8"));
    // a listener on the reader thread closes the client
    CountDownLatch closed = new CountDownLatch(1);
    client[0].setMessageListener(message -> {
      client[0].close();
      closed.countDown();
    });
    client[0].sendText("{\"type\":\"login\"}");
    assertTrue(closed.await(10, TimeUnit.SECONDS));
    server.stop();

    client[0] = null;
    new WebSocketClient("ws://127.0.0.1:1/", "torrobex", (ex, c) -> {
      error[0] = ex;
      client[0] = c;
    });
    assertNotNull(error[0]);
    assertNull(client[0]);
  }
}
