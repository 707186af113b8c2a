/*
 * Draws a horizontal bar: a background rectangle fills the area inside the padding, and a filled
 * rectangle on top of it has a length proportional to the current position over the maximum. Every
 * constructor funnels into init, which reads the two colors from the PositionBar styleable
 * attributes, falls back to the accent and primary colors, and builds the two fill paints once.
 * setPosition clamps its input to the range from 0 to the current maximum. Both setters call
 * invalidate so that onDraw repaints with the new values.
 */
package net.bravovio.beanscatcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import net.bravovio.beanscatcher.R;

public class PositionBar extends View {

    // Always between 0 and mBarMaxPosition
    private float mBarPosition = 0f;
    private float mBarMaxPosition = 100f;

    /**
     * Fill paint for the part of the bar up to the current position; init creates it and every
     * onDraw reuses it.
     */
    private Paint mBarPaint;
    private Paint mBarBackgroundPaint;

    public PositionBar(Context context) {
        super(context);
        init(context, null);
    }

    public PositionBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PositionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PositionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, no attributes are found, so both
        // colors take their defaults below.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PositionBar,
                0, 0);

        int barColor;
        int barBackgroundColor;

        try {
            // Loading the desired color and background color,
            // or default accent and primary colors.
            barColor = a.getColor(R.styleable.PositionBar_barColor,
                    context.getResources().getColor(R.color.colorAccent));
            barBackgroundColor = a.getColor(R.styleable.PositionBar_barBackgroundColor,
                    context.getResources().getColor(R.color.colorPrimary));

        } finally {
            // Recycled in finally so the TypedArray is released even if reading a color throws.
            a.recycle();
        }

        // Creating paints
        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(barColor);
        mBarPaint.setStyle(Paint.Style.FILL);

        mBarBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarBackgroundPaint.setColor(barBackgroundColor);
        mBarBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float yStart = getPaddingTop();
        float yEnd = getHeight() - getPaddingBottom();

        float xStart = getPaddingLeft();
        float xEnd = getWidth() - getPaddingRight();

        // Maps the position onto the inner width; e.g. with no padding, width 200, position 25 and
        // max 100 this gives 0 + 200 * 0.25 = 50.
        float xPosition = xStart + (xEnd - xStart) * (mBarPosition / mBarMaxPosition);

        // The background is drawn first so the bar painted next covers its left part; in the
        // reverse order the background would hide the bar.
        canvas.drawRect(xStart, yStart, xEnd, yEnd, mBarBackgroundPaint);
        canvas.drawRect(xStart, yStart, xPosition, yEnd, mBarPaint);
    }

    public void setMaxPosition(int maxValue) {
        mBarMaxPosition = maxValue;
        invalidate();
    }

    /**
     * Clamped against the maximum at call time; e.g. with max 100, 150 stores 100 and -5 stores 0.
     */
    public void setPosition(int newValue) {
        if (newValue < 0) {
            mBarPosition = 0;
        } else if (newValue > mBarMaxPosition) {
            mBarPosition = mBarMaxPosition;
        }
        else {
            mBarPosition = newValue;
        }
        invalidate();
    }

}
