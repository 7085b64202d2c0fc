package com.elderix.sdk;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
  @Test
  public void appManifestIsRead() throws Exception {
    android.content.Context c = RuntimeEnvironment.getApplication();
    assertEquals("0123456789abcdef0123456789abcdef", c.getPackageManager()
        .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CRYSTAL_ID"));
  }
}
