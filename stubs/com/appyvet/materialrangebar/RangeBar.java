// Stand-in for the material range bar library, which is not served here: a small working range
// bar with the members DeviceActivity uses. Its ticks come from the layout (tickStart, tickEnd,
// tickInterval); two pins mark a range of tick indexes and can be dragged.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrirex.all_in_sensor.R;

import java.util.List;

/**
 * A range bar that draws and can be dragged, with pins on tick indexes taken from the layout's
 * start, end and interval; setRangePinsByValue and drags both go through setPins, which puts the
 * pins in order, redraws and tells the listener.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    private final float tickStart, tickInterval;
    private final int tickCount;
    private int leftIndex, rightIndex;
    private boolean drawTicks = true, movingLeft;
    private int connectingLineColor = Color.BLUE;
    private CharSequence[] tickBottomLabels;
    private List<Integer> tickColors;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_tickStart, 0);
        tickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, 1);
        tickCount = (int) ((a.getFloat(R.styleable.RangeBar_tickEnd, 5) - tickStart) / tickInterval) + 1;
        a.recycle();
        rightIndex = tickCount - 1;
        paint.setTextSize(10 * getResources().getDisplayMetrics().density);
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    public void setConnectingLineColor(int color) {
        connectingLineColor = color;
        invalidate();
    }

    public void setTickBottomLabels(CharSequence[] labels) {
        tickBottomLabels = labels;
        invalidate();
    }

    public void setTickColors(List<Integer> colors) {
        tickColors = colors;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRangePinsByValue(float leftValue, float rightValue) {
        setPins(indexOfValue(leftValue), indexOfValue(rightValue));
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /**
     * Out-of-range values are clamped to the nearest end tick in this stub, unlike the library,
     * whose setRangePinsByValue throws IllegalArgumentException for a value outside tickStart to
     * tickEnd.
     */
    private int indexOfValue(float value) {
        return Math.max(0, Math.min(tickCount - 1, Math.round((value - tickStart) / tickInterval)));
    }

    private void setPins(int left, int right) {
        leftIndex = Math.min(left, right);
        rightIndex = Math.max(left, right);
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, value(leftIndex), value(rightIndex));
        }
    }

    private String value(int index) {
        return "" + Math.round(tickStart + index * tickInterval);
    }

    private float xOf(int index) {
        float pad = getHeight() / 4f;
        return pad + index * (getWidth() - 2 * pad) / Math.max(1, tickCount - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 3f;
        paint.setStrokeWidth(4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, paint);
        for (int i = 0; i < tickCount; i++) {
            paint.setColor(tickColors != null && i < tickColors.size() ? tickColors.get(i) : Color.GRAY);
            if (drawTicks) canvas.drawCircle(xOf(i), y, 3, paint);
            if (tickBottomLabels != null && i < tickBottomLabels.length) {
                canvas.drawText(tickBottomLabels[i].toString().trim(), xOf(i), y + 2.5f * paint.getTextSize(), paint);
            }
        }
        paint.setColor(connectingLineColor);
        paint.setStrokeWidth(8);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        canvas.drawCircle(xOf(leftIndex), y, y / 2, paint);
        canvas.drawCircle(xOf(rightIndex), y, y / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float step = (getWidth() - getHeight() / 2f) / Math.max(1, tickCount - 1);
        int index = Math.max(0, Math.min(tickCount - 1, Math.round((event.getX() - xOf(0)) / step)));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            movingLeft = Math.abs(index - leftIndex) <= Math.abs(index - rightIndex);
            if (listener != null) listener.onTouchStarted(this);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (movingLeft) setPins(Math.min(index, rightIndex), rightIndex);
            else setPins(leftIndex, Math.max(index, leftIndex));
        } else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onTouchEnded(this);
        }
        return true;
    }
}
