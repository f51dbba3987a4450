/*
 * Holds the state of one scrolling comment: its text and look, its track and speed, its start
 * time, whether it is showing, how many times it has been shown against a cap, an id, and an
 * optional click listener. Each field has a plain getter and setter. Nothing in this class
 * enforces the display cap or calls the listener; that is left to the code using the item.
 */
package com.caldavel.gmsupersdk.bean;

import android.graphics.Color;

public class DanmuItem {
    private String text;
    private int textColor;
    private float textSize;
    private int speed;
    private int track;
    private long startTime;
    private boolean isShowing;
    private int displayCount; // 当前显示次数
    /**
     * Set here rather than in the constructor, so each new item allows three displays until a
     * caller changes it; no code in this class compares it with displayCount.
     */
    private int maxDisplayCount=3; // 最大显示次数
    private String id; // 用于标识弹幕
    private OnDanmuClickListener clickListener; // 点击监听器

    /**
     * Starts each item white, at size 14, speed 2 and track 0, marked as showing with zero
     * displays, and stamps its start time now. A null text throws here, because the id below calls
     * text.hashCode().
     */
    public DanmuItem(String text) {
        this.text = text;
        this.textColor = Color.WHITE;
        this.textSize = 14;
        this.speed = 2;
        this.track = 0;
        this.startTime = System.currentTimeMillis();
        this.isShowing = true;
        this.displayCount = 0;
        // The id joins the creation time in milliseconds and the text's hash as "<millis>_<hash>",
        // so two items with the same text made within the same millisecond get equal ids.
        this.id = System.currentTimeMillis() + "_" + text.hashCode();
    }

    /**
     * Lets each item carry its own click handler; this class only stores it.
     */
    public interface OnDanmuClickListener {
        void onDanmuClick(DanmuItem item);
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public void setDisplayCount(int displayCount) {
        this.displayCount = displayCount;
    }

    public int getMaxDisplayCount() {
        return maxDisplayCount;
    }

    public void setMaxDisplayCount(int maxDisplayCount) {
        this.maxDisplayCount = maxDisplayCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public OnDanmuClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(OnDanmuClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
