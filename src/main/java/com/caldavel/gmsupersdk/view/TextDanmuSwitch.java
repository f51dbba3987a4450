/*
 * Draws a rounded clickable pill whose fill colour and centred label follow a checked flag.
 * Colours, labels and the starting state can come from XML attributes. A click toggles the flag,
 * which repaints the view and notifies the single listener.
 */
package com.caldavel.gmsupersdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.caldavel.gmsupersdk.R;

public class TextDanmuSwitch extends View {

    private Paint backgroundPaint;
    private Paint textPaint;
    private boolean isChecked = true;
    private int width;
    private int height;
    private RectF switchRect;
    /**
     * Radius in raw pixels; it is not scaled by screen density.
     */
    private int cornerRadius = 20;
    private int onColor = Color.parseColor("#FF4081");
    private int offColor = Color.parseColor("#9E9E9E");
    private int textColor = Color.WHITE;
    private String onText = "弹幕 ON";
    private String offText = "弹幕 OFF";
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public TextDanmuSwitch(Context context) {
        super(context);
        init();
    }

    public TextDanmuSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init, so textPaint takes the colour from XML; the
        // one-argument constructor keeps the field defaults.
        initAttrs(attrs);
        init();
    }

    private void initAttrs(AttributeSet attrs) {
        // Each colour falls back to the current field value when its attribute is absent, and a
        // missing label leaves the default text in place.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TextDanmuSwitch);
        isChecked = ta.getBoolean(R.styleable.TextDanmuSwitch_checked, true);
        onColor = ta.getColor(R.styleable.TextDanmuSwitch_onColor, onColor);
        offColor = ta.getColor(R.styleable.TextDanmuSwitch_offColor, offColor);
        textColor = ta.getColor(R.styleable.TextDanmuSwitch_textColor, textColor);
        String onTextValue = ta.getString(R.styleable.TextDanmuSwitch_onText);
        if (onTextValue != null) onText = onTextValue;
        String offTextValue = ta.getString(R.styleable.TextDanmuSwitch_offText);
        if (offTextValue != null) offText = offTextValue;
        ta.recycle();
    }

    private void init() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(spToPx(14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // switchRect is created only here, so onDraw depends on a size change having happened
        // before the first draw.
        switchRect = new RectF(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制背景
        backgroundPaint.setColor(isChecked ? onColor : offColor);
        canvas.drawRoundRect(switchRect, cornerRadius, cornerRadius, backgroundPaint);

        // 绘制文字
        String text = isChecked ? onText : offText;
        float x = width / 2f;
        // Moves the baseline so the glyph box is centred vertically. Example: height 60, ascent
        // -39, descent 10 give y = 30 - (-29 / 2) = 44.5.
        float y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public boolean performClick() {
        // Returns true whether or not a click listener handled it.
        super.performClick();
        return true;
    }

    public void toggle() {
        setChecked(!isChecked);
    }

    public void setChecked(boolean checked) {
        // The early return means the listener fires only on a real change, whether it comes from a
        // click or from code calling setChecked.
        if (this.isChecked == checked) return;
        this.isChecked = checked;
        invalidate();

        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Only one listener is held; a new call replaces the old one, and null removes it.
     */
    public void setOnCheckedChangeListeners(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    private int spToPx(float sp) {
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale);
    }
}
