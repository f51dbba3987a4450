/*
 * Draws short text items that scroll from the right edge to the left along horizontal tracks. An
 * endlessly repeating ValueAnimator serves as a frame tick: on each tick, while playing,
 * updateDanmu retires or restarts items that have fully left the screen, and invalidate leads to
 * onDraw. Every position is recomputed from wall-clock time minus the item's start time, so
 * updateDanmu, onDraw and findDanmuAtPoint share one formula, and pause/resume work by shifting
 * start times. The track count comes from the view height in onSizeChanged. Attaching to a window
 * starts the tick, and detaching cancels it and empties the list.
 */
package com.caldavel.gmsupersdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.caldavel.gmsupersdk.bean.DanmuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DanmuView extends View {

    /**
     * Items are kept in insertion order; entries marked as not showing stay in the list until the
     * next updateDanmu pass removes them.
     */
    private List<DanmuItem> danmuList;
    private Paint textPaint;
    private Random random;
    private int trackHeight;
    /**
     * Stays 0 until the first onSizeChanged; findAvailableTrack forces it to 1 if it is asked for
     * a track before then.
     */
    private int trackCount;
    private int viewWidth, viewHeight;
    private boolean isPlaying = true;
    /**
     * Wall-clock millis of the first pause call since the last resume; resume uses it to shift
     * every start time.
     */
    private long pausedAt;
    private ValueAnimator animator;
    private OnDanmuClickListener danmuClickListener;
    private OnDanmuCompleteListener danmuCompleteListener;

    public interface OnDanmuClickListener {
        void onDanmuClick(DanmuItem danmu);
    }

    public interface OnDanmuCompleteListener {
        void onDanmuComplete(DanmuItem danmu);
    }

    public DanmuView(Context context) {
        super(context);
        init();
    }

    public DanmuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DanmuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        danmuList = new ArrayList<>();
        random = new Random();
        // Shared by every item: getTextWidth, getTextHeight and onDraw each overwrite its text
        // size, so the 14sp set here is only a starting value.
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(spToPx(14));
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFakeBoldText(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        trackHeight = dpToPx(30); // 每条轨道的高度
        initAnimator();
    }

    private void initAnimator() {
        // The animated values are never read; the 16 ms duration with infinite repeat only
        // provides a roughly per-frame callback.
        animator = ValueAnimator.ofInt(0, 1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(16); // 约60fps
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Pausing keeps the animator running but skips moving and redrawing. Positions
                // come from wall-clock time since start; resume moves each start time on by the
                // time spent paused, so items go on from where they stopped.
                if (isPlaying) {
                    updateDanmu();
                    invalidate();
                }
            }
        });
    }

    /**
     * Walks the list once: it drops items already marked as not showing and counts a pass for each
     * item that has scrolled fully off the left edge. Items with passes left restart, and finished
     * ones are collected for the listener.
     */
    private void updateDanmu() {
        long currentTime = System.currentTimeMillis();
        Iterator<DanmuItem> iterator = danmuList.iterator();
        List<DanmuItem> completedDanmus = new ArrayList<>();

        while (iterator.hasNext()) {
            DanmuItem danmu = iterator.next();
            if (!danmu.isShowing()) {
                iterator.remove();
                continue;
            }

            float elapsed = currentTime - danmu.getStartTime();
            // Example: speed 3 and 2000 ms elapsed give 2000 * 3 / 10 = 600 px travelled from the
            // right edge.
            float distance = elapsed * danmu.getSpeed() / 10; // 调整速度

            // 检查是否完全离开屏幕
            if (distance > viewWidth + getTextWidth(danmu)) {
                // An item counts as gone only once its left edge is a full text width past x = 0,
                // that is, when the distance exceeds the view width plus the text width.
                int displayCount = danmu.getDisplayCount() + 1;
                danmu.setDisplayCount(displayCount);

                // Example with maxDisplayCount 2: the first exit gives count 1 and the item
                // restarts, and the second gives 2 and the item completes.
                if (displayCount >= danmu.getMaxDisplayCount()) {
                    danmu.setShowing(false);
                    // Marked hidden here, the item remains in the list until the next tick removes
                    // it.
                    completedDanmus.add(danmu);
                } else {
                    // 重置并重新开始
                    danmu.setStartTime(currentTime);
                    // Restarting puts the item back at the right edge, possibly on a different
                    // random track.
                    danmu.setTrack(findAvailableTrack());
                }
            }
        }

        // 触发完成回调
        if (danmuCompleteListener != null && !completedDanmus.isEmpty()) {
            // Callbacks run only after the iterator loop has finished, never while the list is
            // being walked.
            for (DanmuItem danmu : completedDanmus) {
                danmuCompleteListener.onDanmuComplete(danmu);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (danmuList.isEmpty()) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        for (DanmuItem danmu : danmuList) {
            if (!danmu.isShowing()) continue;

            float elapsed = currentTime - danmu.getStartTime();
            float distance = elapsed * danmu.getSpeed() / 10;
            float x = viewWidth - distance;
            // The text baseline sits half a text height below the track centre. Example:
            // trackHeight 90 px and track 2 give a centre of 2.5 * 90 = 225, so the baseline is
            // 225 plus half the text height.
            float y = (danmu.getTrack() + 0.5f) * trackHeight + getTextHeight(danmu) / 2;

            // 设置文字样式
            textPaint.setColor(danmu.getTextColor());
            textPaint.setTextSize(spToPx(danmu.getTextSize()));

            // 添加阴影效果
            textPaint.setShadowLayer(3, 0, 0, Color.BLACK);

            // 绘制弹幕
            canvas.drawText(danmu.getText(), x, y, textPaint);

            // 清除阴影
            textPaint.setShadowLayer(0, 0, 0, 0);
        }
    }

    // 添加弹幕
    public void addDanmu(DanmuItem danmu) {
        // Before the first layout trackCount is 0, so the item lands on track 0; the track is
        // picked once and is not re-spread when the size changes.
        danmu.setTrack(findAvailableTrack());
        danmu.setStartTime(System.currentTimeMillis());
        danmu.setDisplayCount(0); // 重置播放次数
        danmuList.add(danmu);
    }

    // 查找可用轨道
    private int findAvailableTrack() {
        try {
            if (trackCount <= 0) {
                Log.w("DanmuTrack", "轨道数量为0，使用默认轨道");
                trackCount = 1;
            }

            // Tracks are picked uniformly at random, so several items may share a track.
            return random.nextInt(trackCount);
        } catch (IllegalArgumentException e) {
            Log.e("DanmuTrack", "轨道随机数错误: " + e.getMessage());
            return 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        
        // 计算轨道数量
        trackCount = Math.max(1, h / trackHeight);
        Log.d("DanmuTrack", "轨道数量: " + trackCount + ", 视图高度: " + viewHeight);
    }

    // 开始弹幕
    public void start() {
        // Acts only when the animator is not already running, so it does not undo a pause while
        // the tick runs; it also sets isPlaying back to true.
        if (animator != null && !animator.isRunning()) {
            isPlaying = true;
            animator.start();
        }
    }

    // 暂停弹幕
    public void pause() {
        // Records the time only on the first pause, so repeated pause calls keep the earlier
        // timestamp.
        if (isPlaying) {
            pausedAt = System.currentTimeMillis();
        }
        isPlaying = false;
    }

    // 是否正在播放
    public boolean isPlaying() {
        return isPlaying;
    }

    // 恢复弹幕
    public void resume() {
        if (!isPlaying) {
            // Example: 3000 ms spent paused moves every start time forward by 3000, so each
            // elapsed value and position is the same as when paused.
            long paused = System.currentTimeMillis() - pausedAt;
            for (DanmuItem danmu : danmuList) {
                danmu.setStartTime(danmu.getStartTime() + paused);
            }
        }
        isPlaying = true;
    }

    // 停止弹幕
    public void stop() {
        // Cancels the tick and drops every item; a later start call can run the animator again.
        if (animator != null) {
            animator.cancel();
        }
        danmuList.clear();
        invalidate();
    }

    // 清空弹幕
    public void clear() {
        danmuList.clear();
        invalidate();
    }

    // 设置点击监听器
    public void setOnDanmuClickListener(OnDanmuClickListener listener) {
        this.danmuClickListener = listener;
    }

    // 设置完成监听器
    public void setOnDanmuCompleteListener(OnDanmuCompleteListener listener) {
        this.danmuCompleteListener = listener;
    }

    // 触摸事件处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    // 查找坐标下的弹幕
    public DanmuItem findDanmuAtPoint(float x, float y) {
        // Uses the same time-based position as onDraw and returns the first match in list order,
        // or null when the point hits no showing item.
        long currentTime = System.currentTimeMillis();

        for (DanmuItem danmu : danmuList) {
            if (!danmu.isShowing()) continue;

            float elapsed = currentTime - danmu.getStartTime();
            float distance = elapsed * danmu.getSpeed() / 10;
            float danmuX = viewWidth - distance;
            // Vertical hit box centred on the track middle, plus or minus half the text height.
            float danmuY = (danmu.getTrack() + 0.5f) * trackHeight;

            float textWidth = getTextWidth(danmu);
            float textHeight = getTextHeight(danmu);

            if (x >= danmuX && x <= danmuX + textWidth &&
                    y >= danmuY - textHeight/2 && y <= danmuY + textHeight/2) {
                return danmu;
            }
        }
        return null;
    }

    // 删除指定弹幕
    public void removeDanmuById(String id) {
        Iterator<DanmuItem> iterator = danmuList.iterator();
        while (iterator.hasNext()) {
            DanmuItem danmu = iterator.next();
            // Removes only the first item whose id matches.
            if (danmu.getId().equals(id)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Also leaves the shared paint at this item's text size.
     */
    private float getTextWidth(DanmuItem danmu) {
        textPaint.setTextSize(spToPx(danmu.getTextSize()));
        return textPaint.measureText(danmu.getText());
    }

    private float getTextHeight(DanmuItem danmu) {
        textPaint.setTextSize(spToPx(danmu.getTextSize()));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private int dpToPx(float dp) {
        // Truncates toward zero: 30 dp at density 2.75 gives 82 px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    private int spToPx(float sp) {
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
}
