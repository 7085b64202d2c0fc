package com.elderix.sdk.util;

import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewUtils {
   /**
    * Sets up a text view of a slide: id (0 leaves it unset), text, size in px, colour, layout
    * params, an ellipsis at the end, bold type, and a line limit (0 for none).
    */
   public static void setupTextView(TextView view, int id, String text, int textSizePx, int textColor,
                                    RelativeLayout.LayoutParams params, boolean ellipsize, boolean bold,
                                    int maxLines) {
      if (id != 0) {
         view.setId(id);
      }
      view.setText(text);
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
      view.setTextColor(textColor);
      view.setLayoutParams(params);
      if (ellipsize) {
         view.setEllipsize(TextUtils.TruncateAt.END);
      }
      view.getPaint().setFakeBoldText(bold);
      if (maxLines > 0) {
         view.setMaxLines(maxLines);
      }
   }
}
