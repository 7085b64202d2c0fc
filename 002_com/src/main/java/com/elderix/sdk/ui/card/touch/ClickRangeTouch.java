package com.elderix.sdk.ui.card.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for image cards: onDown when a finger lands, onMove while it stays within
 * clickRange px of that point, onCancel once it leaves that range or the gesture is cancelled, and
 * onUp followed by onClick when it is lifted within range.
 */
public class ClickRangeTouch implements View.OnTouchListener {
   public interface TouchCallbacks {
      void onDown(View v);

      void onUp(View v);

      void onCancel(View v);

      void onMove(View v);

      void onClick(View v);
   }

   private final int clickRange;
   private TouchCallbacks callbacks;
   private float downX = 0;
   private float downY = 0;
   private boolean inRange = false;

   public ClickRangeTouch(int clickRange, TouchCallbacks callbacks) {
      this.clickRange = clickRange;
      this.callbacks = callbacks;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      if (this.callbacks == null) {
         return false;
      }
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            this.downX = event.getX();
            this.downY = event.getY();
            this.inRange = true;
            this.callbacks.onDown(v);
            break;
         case MotionEvent.ACTION_MOVE:
            if (this.inRange) {
               if (Math.abs(event.getX() - this.downX) > this.clickRange
                     || Math.abs(event.getY() - this.downY) > this.clickRange) {
                  this.inRange = false;
                  this.callbacks.onCancel(v);
               } else {
                  this.callbacks.onMove(v);
               }
            }
            break;
         case MotionEvent.ACTION_UP:
            if (this.inRange) {
               this.inRange = false;
               this.callbacks.onUp(v);
               this.callbacks.onClick(v);
            }
            break;
         case MotionEvent.ACTION_CANCEL:
            if (this.inRange) {
               this.inRange = false;
               this.callbacks.onCancel(v);
            }
            break;
      }
      return true;
   }

   public void release() {
      this.callbacks = null;
   }
}
