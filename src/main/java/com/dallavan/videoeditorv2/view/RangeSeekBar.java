/*
 * Draws a two-thumb range selector and maps touches to a selected span. The state is two fractions
 * from 0 to 1. toNormalized and toValue convert between those fractions and the range's values.
 * toScreenX and toNormalizedX convert between them and x positions, leaving a margin of one thumb
 * radius at each side. setRangeValues must be called before the selected values are read or set,
 * and touches are declined until it has been.
 */
package com.dallavan.videoeditorv2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lachkar.edit_video.maker.lachkar.R;

/**
 * A bar with two thumbs that select a span between a minimum and a maximum value. A touch moves
 * the nearer thumb; the listener hears of the new span when the drag ends.
 */
public class RangeSeekBar<T extends Number> extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp in pixels, for example 30 px at density 3. It also sets the side margins, the line
     * width and the default height.
     */
    private final float thumbRadius;
    /**
     * Both stay null until setRangeValues; toValue uses absoluteMin's class to pick the number
     * type it returns.
     */
    private T absoluteMin, absoluteMax;
    /**
     * Selected values as fractions of the range, 0 to 1.
     */
    private double normalizedMin = 0d, normalizedMax = 1d;
    /**
     * The thumb being dragged: 0 none, 1 minimum, 2 maximum.
     */
    private int pressedThumb = 0;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * Told the selected values when a drag ends.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = DimensionUtil.dpToPx(context, 10);
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped to at most the current maximum, so with the maximum at 0.5 a minimum of 0.8
        // becomes 0.5; when widening, set the maximum first.
        normalizedMin = Math.min(toNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped to at least the current minimum, so with the minimum at 0.5 a maximum of 0.2
        // becomes 0.5.
        normalizedMax = Math.max(toNormalized(value), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNormalized(T value) {
        // For a range of 0 to 10000, a value of 2500 gives 0.25. Values outside the range clamp to
        // 0 or 1, and an empty or inverted range maps everything to 0.
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        if (span <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (value.doubleValue() - absoluteMin.doubleValue()) / span));
    }

    /**
     * Turns a fraction back into a value of the same number type as the range.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // For normalized 0.25 over 0 to 10000 this gives 2500.0, returned as Long 2500 when the
        // range uses Long. Integer and Long round to the nearest whole number; any type other than
        // Integer, Long or Float comes back as Double.
        double value = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        // With width 500 and radius 30, 440 px of track remain, so 0.5 lands at 30 + 220 = 250.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedX(float x) {
        // Inverse of toScreenX. A view no wider than two radii maps every x to 0, and touches past
        // either end clamp to 0 or 1.
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is taken as offered, and height defaults to three radii unless the spec fixes it.
        int height = resolveSize((int) (thumbRadius * 3), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The full grey track is drawn first, then the accent span between the thumbs over it,
        // then both thumbs on top.
        float y = getHeight() / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white_80pc));
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        canvas.drawLine(minX, y, maxX, y, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without setRangeValues there are no values to report, so the touch is declined.
        if (!isEnabled() || absoluteMin == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toScreenX(normalizedMin));
                float toMax = Math.abs(x - toScreenX(normalizedMax));
                // Thumbs on one spot: the side of the touch decides.
                pressedThumb = toMin < toMax || (toMin == toMax && x < toScreenX(normalizedMin)) ? 1 : 2;
                // Keeps a parent, such as a pager or a scroll view, from taking over the drag once
                // it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point at once, not only on the first move.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                // Up moves the thumb one last time before falling through, so both up and cancel
                // clear the pressed thumb and report the values to the listener.
                moveThumb(x);
                // falls through
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves the pressed thumb to x, never past the other thumb.
     */
    private void moveThumb(float x) {
        if (pressedThumb == 1) {
            normalizedMin = Math.min(toNormalizedX(x), normalizedMax);
        } else if (pressedThumb == 2) {
            normalizedMax = Math.max(toNormalizedX(x), normalizedMin);
        }
        invalidate();
    }
}
