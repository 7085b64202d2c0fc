package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.card.view.AdView;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StreamHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: a ListView of 30 rows with a StreamHelper gets ad rows
 * at the placement's positions (first row 2, one every 7); the visible ad plays and the others stop
 * as the list scrolls; a restart plays it again; a tap on a row is a click; release stops them all.
 * A campaign of a kind no row renders is no fill.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
  @Test
  public void listGetsAdRowsThatPlayWhenVisible() throws Exception {
    AdServer server = StandIn.start("native_image", "video");
    try {
      final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      StandIn.await(() -> AdFacade.isReady(activity)
          && AdManager2.getInstance(activity).getConfig().getCappedCount("stream") > 0, 60000);

      final List<Object> rows = new ArrayList<Object>();
      for (int i = 0; i < 30; i++) {
        rows.add("row " + i);
      }
      final StreamHelper helper = new StreamHelper(activity, "stream_feed");
      final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getItemViewType(int position) { return helper.isAd(position) ? IGNORE_ITEM_VIEW_TYPE : 0; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
          View ad = helper.getAD(position);
          if (ad != null) {
            return ad;
          }
          TextView text = new TextView(activity);
          text.setHeight(1000);   // taller than the screen: one content row in view
          text.setText(String.valueOf(rows.get(position)));
          return text;
        }
      };
      helper.setListener(new StreamHelper.ADListener() {
        @Override public int onADLoaded(int position) {
          rows.add(position, "ad");
          adapter.notifyDataSetChanged();
          return position;
        }
      });
      ListView list = new ListView(activity);
      list.setAdapter(adapter);
      list.setOnScrollListener(helper);
      activity.setContentView(list);
      shadowOf(Looper.getMainLooper()).idle();

      // scrolling down: each later request waits out the placement's guard time (1.5 s)
      for (int position : new int[] {2, 9, 16, 23, 30}) {
        StandIn.await(() -> {
          if (helper.isAd(position)) return true;
          list.setSelection(position);
          adapter.notifyDataSetChanged();
          return false;
        }, 30000);
      }
      assertEquals("[2, 9, 16, 23, 30]", helper.getAddedPosition().toString());

      list.setSelection(9);
      shadowOf(Looper.getMainLooper()).idle();
      List<View> ads = new ArrayList<View>(AdFacade.getInstreamAds(activity, helper.getKey(), 0, 1000));
      assertEquals(5, ads.size());
      for (View ad : ads) {
        assertEquals(list.getPositionForView(ad) == 9, started(ad));
      }
      // a tap on an image row: tracked, and the landing page opens
      View image = ((ViewGroup) ads.get(0)).getChildAt(0);
      image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
      image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
      Intent[] landing = new Intent[1];
      assertTrue(StandIn.await(() -> (landing[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null, 30000));
      assertEquals(server.baseUrl() + "/landing.html", landing[0].getStringExtra("mUrlPath"));
      assertTrue(StandIn.await(() -> StandIn.got(server, "/track/click", "ad=1004"), 30000));

      // restarting the playing row's ad plays it again
      for (View ad : ads) {
        if (list.getPositionForView(ad) == 9) {
          ((StreamAdView) get(InstreamADView.class, "adView", ad)).restartAd();
          assertTrue(started(ad));
        }
      }

      helper.release();
      assertTrue(AdFacade.getInstreamAds(activity, helper.getKey(), 0, 1000).isEmpty());
      for (View ad : ads) {
        assertFalse(started(ad));
      }

      // on a phone the video group holds only a native_image campaign, which no stream row renders
      assertTrue(StandIn.await(() -> AdFacade.isAdLoaded(activity, "card_video"), 60000));
      StreamHelper nativeOnly = new StreamHelper(activity, "card_video");
      nativeOnly.setListener(position -> position);
      assertNull(nativeOnly.getAD(2));
      assertTrue(nativeOnly.getAddedPosition().isEmpty());
    } finally {
      server.stop();
    }
  }

  /** Whether the row's card is started (playing). */
  private static boolean started(View row) throws Exception {
    Object view = get(InstreamADView.class, "adView", row);
    Object card = get(StreamAdView.class, "adRenderer", view);
    return (Boolean) get(AdView.class, "started", card);
  }

  private static Object get(Class<?> type, String name, Object object) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
