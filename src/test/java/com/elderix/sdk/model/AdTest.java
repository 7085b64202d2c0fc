package com.elderix.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elderix.sdk.StandIn;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.creative.CreativeType;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The campaign model's parsing branches: the file size of a campaign of the stand-in's ad list,
 * the defaults of absent optional fields and an unknown creative type, and the parts whose absence
 * or failure drops the whole campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
  /**
   * The list file is read and parsed again on every call, so a caller may put into the returned
   * object without changing what later calls return.
   */
  private static JSONObject campaign(int id) throws Exception {
    String list = new String(Files.readAllBytes(Paths.get("stubs/data/network/adlist.json")), "UTF-8");
    return StandIn.ad(new JSONObject(list).getJSONArray("ads"), id);
  }

  @Test
  public void theFileSizeSumsTheMediaSizes() throws Exception {
    // Campaign 1003 must carry both a video and a cover asset, or getJSONObject throws before the
    // assertion runs.
    JSONObject assets = campaign(1003).getJSONObject("assets");
    assertEquals(assets.getJSONObject("video").getLong("size") + assets.getJSONObject("cover").getLong("size"),
        Ad.fromJson(campaign(1003)).getFileSize());
  }

  @Test
  public void absentOptionalFieldsAndAnUnknownTypeTakeTheirDefaults() throws Exception {
    Ad ad = Ad.fromJson(new JSONObject("{\"id\":7,\"creative_type\":\"no_such_type\",\"start_time\":1,\"end_time\":2}"));
    assertEquals(CreativeType.UNKNOWN, ad.getCreativeType());
    assertEquals(PricingModel.UNKNOWN, ad.getPricingModel());
    assertEquals(0, ad.getTags().length);
    // The end_time of 2 gives 2000, so the expiry is end_time multiplied by 1000.
    assertEquals(2000, ad.getExpiryTime());
    assertEquals(-1, ad.getUnitId());
    assertEquals(-1, ad.getAllowedImpression());
    assertTrue(ad.isEnabled());
    assertTrue(ad.getAssets().isEmpty());
    assertTrue(ad.getLimits().isEmpty());
    assertTrue(ad.isAllowedAt(3, 4));
    // the "*" actions get the default impression response
    assertTrue(ad.getActions().get("*").hasResponse(EventType.IMPRESSION));
  }

  @Test
  public void aMissingRequiredFieldOrABrokenPartDropsTheCampaign() throws Exception {
    // A missing id drops the campaign.
    assertNull(Ad.fromJson(new JSONObject("{\"creative_type\":\"splash_image\",\"start_time\":1,\"end_time\":2}")));
    // A missing creative_type also drops it, unlike the unknown value above, which only falls back
    // to UNKNOWN.
    assertNull(Ad.fromJson(new JSONObject("{\"id\":7,\"start_time\":1,\"end_time\":2}")));
    // A limit holding only a sliding window is broken, and it drops the whole campaign, not just
    // that limit.
    JSONObject brokenLimit = campaign(1001).put("limits", new JSONArray("[{\"sliding_window\":24}]"));
    assertNull(Ad.fromJson(brokenLimit));
  }
}
