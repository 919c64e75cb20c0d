/*
 * Draws a circular progress arc with an optional text label inside it. onLayout sizes the arc's
 * rectangle and the text baseline from the measured view, so it has to run before onDraw.
 * setProgress and reset change only the angles and request a redraw, while setText measures the
 * text that onDraw later centres.
 */
package com.evtatro.android_independent_video_sdk.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evtatro.android_independent_video_sdk.util.DisplayUtil;

public class CircleProgressBar extends View {
    private Paint strokePaint;
    private Paint textPaint;

    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so -90 starts the arc at 12 o'clock.
     */
    private float startAngle = -90;
    private float sweepAngle;

    private int strokeWidth = 5; //画笔宽度
    private String text = null;

    private int textSize = 28;
    private Rect textBounds;
    private int textBaseline = 0;

    private RectF arcRect;

    private boolean reverse;

    public CircleProgressBar(Context context) {
        super(context);

        initPaint(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint(context);
    }

    private void initPaint(Context context) {
        // 2 dp in pixels replaces the 5 px default; the same width strokes the arc and insets its
        // rectangle in onLayout.
        strokeWidth = DisplayUtil.dpToPx(context, 2.0F);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(0, 161, 234));
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void reset() {
        sweepAngle = 0;
        startAngle = -90;
        invalidate();
    }

    /**
     * Maps a percentage at 3.6 degrees per point without clamping, so 25 gives a 90 degree sweep
     * and 100 a full circle.
     */
    public void setProgress(int progress) {
        if (reverse) {
            sweepAngle = 360 - (float) ((100 - progress) * 3.6);
        } else {
            sweepAngle = (float) (progress * 3.6);
        }

        invalidate();
    }

    public void setText(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Paint and bounds are rebuilt only for the first non-empty text or when a non-empty
            // text's length changes; same-length text keeps the old bounds, and null or empty
            // input is ignored.
            boolean textChange = (!TextUtils.isEmpty(this.text)) && (this.text.length() != text.length());

            this.text = text;

            if (textPaint == null || textChange) {
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(3);
                textPaint.setTextSize(33);
                textPaint.setColor(Color.rgb(0, 161, 234));

                textBounds = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
                textPaint.getFontMetricsInt();
                // The baseline centres the text vertically using the height measured at this
                // moment. For a 100 px view and 30 px text it is 65. Called before measurement,
                // the height is 0 until onLayout computes the baseline again.
                textBaseline = (getMeasuredHeight() + textBounds.height()) / 2;
            }
        }
    }

    /**
     * Only affects later setProgress calls; it neither recomputes the current sweep nor redraws.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, strokePaint);
        if (!TextUtils.isEmpty(text)) {
            // Centres the text from its measured width, then shifts it 6 px left: a 100 px view
            // with 40 px wide text draws at x = 24.
            canvas.drawText(text, getMeasuredWidth() / 2 - textBounds.width() / 2 - 6, textBaseline, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The inset keeps the stroke, which is centred on the oval's edge, inside the view: a 100
        // px square with a 5 px stroke gets the rectangle 5 to 95.
        arcRect = new RectF(0 + strokeWidth, 0 + strokeWidth, getMeasuredWidth() - strokeWidth, getMeasuredHeight() - strokeWidth);
        if (textBounds != null) {
            textBaseline = (getMeasuredHeight() + textBounds.height()) / 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
