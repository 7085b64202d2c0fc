package com.elderix.sdk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.elderix.sdk.store.BitmapCache;
import com.elderix.sdk.store.ScreenInfo;

/**
 * A row of dots, one per page, one dot apart; the current page's dot is opaque white, the others
 * half transparent.
 */
public class PageIndicator extends View {
    private int pageCount = 0;
    private int currentPage = 0;
    private int iconSize = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context) {
        super(context);
    }

    /**
     * The dots are drawn, so no drawable is read from bitmapCache.
     */
    public void setup(int count, BitmapCache bitmapCache, ScreenInfo screenInfo) {
        this.iconSize = screenInfo.getSize(ScreenInfo.AdSizeKey.MO_PAGE_IDX_ICON_SZ);
        this.setPageCount(count);
    }

    public void setPageCount(int count) {
        this.pageCount = count;
        this.requestLayout();
        this.invalidate();
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = this.pageCount > 0 ? (2 * this.pageCount - 1) * this.iconSize : 0;
        this.setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(this.iconSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = this.iconSize / 2f;
        for (int i = 0; i < this.pageCount; i++) {
            // 0xFFFFFFFF opaque white, 0x80FFFFFF half transparent.
            this.paint.setColor(i == this.currentPage ? 0xFFFFFFFF : 0x80FFFFFF);
            canvas.drawCircle(radius + 2 * i * this.iconSize, this.getHeight() / 2f, radius, this.paint);
        }
    }
}
