/*
 * Clips a WebView's drawing to a rounded rectangle the size of the view. The path is rebuilt on
 * each size change, and onDraw clips to it while the page scrolls.
 */
package com.caldavel.gmsupersdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 四角为圆角的 WebView（聊天页面）
 */
public class CornersWebView extends WebView {
    // 圆角半径（dp）
    private static final float RADIUS_DP = 10f;

    private final Path mPath = new Path();
    private final float mRadius;

    public CornersWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels, so at density 3 the radius is 30 px.
        mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath.reset();
        // The path uses view coordinates from (0,0) to the current width and height, and the
        // rectangle is rebuilt for each new size.
        mPath.addRoundRect(new RectF(0, 0, w, h), mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 页面可滚动，圆角按当前可见区域裁剪
        canvas.save();
        // While onDraw runs, the canvas is offset by the scroll position. Moving to the scroll
        // offset first puts the path over the visible area, and moving back keeps the page content
        // in place.
        canvas.translate(getScrollX(), getScrollY());
        canvas.clipPath(mPath);
        canvas.translate(-getScrollX(), -getScrollY());
        super.onDraw(canvas);
        canvas.restore();
    }
}
