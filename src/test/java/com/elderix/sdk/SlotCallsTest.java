/*
 * Starts the SDK against a local AdServer, then waits until card_native and stream_feed both have
 * ready campaigns and stream_feed has slot positions. It then checks AdFacade's slot queries for a
 * card slot, the stream slot and a slot the hierarchy lacks. The card slot answers with the ids of
 * its group and no positions. The stream slot answers with itself alone and rows 3 and 10. The
 * unknown slot answers with false or null to every query.
 */
package com.elderix.sdk;

import static com.elderix.sdk.StandIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elderix.sdk.model.Ad;
import com.torrobex.sdk.RequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: AdFacade's slot calls answer for a card placement, a
 * stream placement with rows in the tag setting, and a placement the hierarchy does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotCallsTest {
  @Test
  public void slotCallsAnswerPerSlot() throws Exception {
    AdServer server = StandIn.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdFacade.initSdk(activity, true);
    // All three conditions sit in one wait, so the queries below run only once campaigns and
    // positions are both in place.
    assertTrue(await(() -> AdFacade.isAdLoaded(activity, "card_native") && AdFacade.isAdLoaded(activity, "stream_feed")
        && AdFacade.getSlotPositions(activity, "stream_feed") != null, 60000));
    assertFalse(AdFacade.isAdLoaded(activity, "no_such_slot"));

    assertArrayEquals(new String[] {"card_native", "card_display", "card_interstitial"}, AdFacade.getSlotIds(activity, "card_native"));
    assertArrayEquals(new String[] {"stream_feed"}, AdFacade.getSlotIds(activity, "stream_feed"));
    assertNull(AdFacade.getSlotIds(activity, "no_such_slot"));

    assertNull(AdFacade.getSlotPositions(activity, "card_native"));
    assertArrayEquals(new int[] {3, 10}, AdFacade.getSlotPositions(activity, "stream_feed"));
    assertNull(AdFacade.getSlotPositions(activity, "no_such_slot"));

    RequestInfo info = AdFacade.buildRequestInfo(activity, "stream_feed", 4);
    assertEquals("stream_feed", info.getPlacement());
    assertEquals(4, info.getRequestPositionIndex());

    // getAdObject returns the SDK's model Ad: campaign 1002 for the card slot, an Ad for the
    // stream slot, and null for an unknown one.
    assertEquals(1002, ((Ad) AdFacade.getAdObject(activity, "r1", "card_native", 1)).getId());
    assertTrue(AdFacade.getAdObject(activity, "r2", "stream_feed", 1) instanceof Ad);
    assertNull(AdFacade.getAdObject(activity, "r3", "no_such_slot", 1));
    server.stop();
  }
}
