package com.elderix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elderix.sdk.AdSdk;

/**
 * The example app's screen: it starts the SDK in test mode and forwards its lifecycle to it.
 */
public class ExampleActivity extends Activity {
  LinearLayout root;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AdSdk.initialize(this, true);
    AdSdk.bindActivity(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    setContentView(root);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AdSdk.onResume(this);
  }

  @Override
  protected void onPause() {
    AdSdk.onPause(this);
    super.onPause();
  }
}
