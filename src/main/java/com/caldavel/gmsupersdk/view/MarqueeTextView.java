/*
 * Reports itself as always focused, so TextView treats it as the focused view, which marquee
 * scrolling of a single-line ellipsized text depends on.
 */
package com.caldavel.gmsupersdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true; // 强制返回true，使文本框保持获取焦点状态
    }
}
