/*
 * Gives a TextView a rounded, filled background, built in code when the view is inflated with
 * attributes.
 */
package com.caldavel.gmsupersdk.view.bubbleview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 气泡样式的文字：圆角背景上的文字。
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.parseColor("#CC333333"));
        // The 12 dp radius is converted to pixels, so at density 2 it is 24 px.
        bubble.setCornerRadius(getResources().getDisplayMetrics().density * 12);
        setBackground(bubble);
    }
}
