package com.belrotor.phototogif.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;

/**
 * A slider with nine positions, 0 to 8, drawn as a line with a tick at each position and a thumb on
 * the current one. The thumb starts at MyApplication.INDEX.
 */
public class RangeSeekbar extends View {

    private static final int LAST_INDEX = 8;

    public interface OnSlideListener {
        void onSlide(int index);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int index = (int) MyApplication.INDEX;
    private OnSlideListener listener;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(radius / 4);
        thumbPaint.setColor(getResources().getColor(R.color.back_button_color));
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.listener = listener;
    }

    /** The x of a position: the positions spread evenly between the thumb's radius and the ends. */
    private float positionX(int position) {
        return radius + position * (getWidth() - 2 * radius) / LAST_INDEX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(positionX(0), y, positionX(LAST_INDEX), y, linePaint);
        for (int i = 0; i <= LAST_INDEX; i++) {
            canvas.drawLine(positionX(i), y - radius / 2, positionX(i), y + radius / 2, linePaint);
        }
        canvas.drawCircle(positionX(index), y, radius, thumbPaint);
    }

    /**
     * A touch or drag moves the thumb to the nearest position and reports it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float fraction = (event.getX() - radius) / (getWidth() - 2 * radius);
                index = Math.max(0, Math.min(LAST_INDEX, Math.round(fraction * LAST_INDEX)));
                invalidate();
                if (listener != null) {
                    listener.onSlide(index);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
