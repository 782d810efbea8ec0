/*
 * A horizontal value picker drawn from two bitmap resources, a bar and a thumb. It maps the
 * integer range min..max onto the thumb's left offset. Measuring can rescale the bar and then sets
 * pixelsPerValue, which both onDraw and onTouchEvent rely on, so positions are correct only after
 * a measure pass. Each down and move sets the value and notifies the listener. The min and max
 * setters clamp the value and notify only when clamping changes it, while setValue stores its
 * argument silently.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import tw.com.teltenix.info.tideqlink.R;

public class ValueBar extends View {
    /**
     * Public, static and mutable. Each instance reads these when it is created, so a change
     * reaches only bars built afterwards.
     */
    public static int defaultMinValue = 0;
    public static int defaultMaxValue = 255;

    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    private Paint paint;
    private Bitmap thumbBitmap;
    private Bitmap barBitmap;
    private int value;
    private int minValue = defaultMinValue;
    private int maxValue = defaultMaxValue;
    private float pixelsPerValue;
    private OnValueChangeListener listener;

    public ValueBar(Context context) {
        super(context);
        init();
    }

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValueBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ValueBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private int measureWidth(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
            // In exact mode the bar is rescaled, keeping its aspect ratio, so that the bar plus
            // one thumb width fills the content width. Each exact pass scales from the previously
            // scaled copy.
            int width = result - thumbBitmap.getWidth() - getPaddingLeft() - getPaddingRight();
            float scale = (float) width / barBitmap.getWidth();
            int height = (int) (barBitmap.getHeight() * scale);
            barBitmap = Bitmap.createScaledBitmap(barBitmap, width, height, false);
        } else {
            result = getPaddingLeft() + getPaddingRight() + thumbBitmap.getWidth() + barBitmap.getWidth();

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        // Example: a 510 px bar over the range 0..255 gives 2 px per value.
        pixelsPerValue = (float) barBitmap.getWidth() / (maxValue - minValue);
        return result;
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.setting_23);
        barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.setting_24);
    }

    private int measureHeight(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = getPaddingTop() + getPaddingBottom() + thumbBitmap.getHeight();

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar starts half a thumb in, so the thumb's center at value v lies over bar point (v
        // - min) * pixelsPerValue.
        float barLeft = getPaddingLeft() + thumbBitmap.getWidth() / 2;
        // Centers the bar vertically on the thumb.
        float barTop = getPaddingTop() + thumbBitmap.getHeight() / 2 - barBitmap.getHeight() / 2;
        canvas.drawBitmap(barBitmap, barLeft, barTop, paint);
        float thumbLeft = getPaddingLeft() + (value - minValue) * pixelsPerValue;
        canvas.drawBitmap(thumbBitmap, thumbLeft, getPaddingTop(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still consumes the gesture but changes nothing.
        if (!isEnabled()) {
            return true;
        }

        // x is measured from the bar's start, and only the upper end is clamped here. A touch left
        // of the bar gives a value below the minimum, which the clamp below raises to the minimum.
        float x = event.getX() - getPaddingLeft() - thumbBitmap.getWidth() / 2;
        x = Math.min(x, barBitmap.getWidth());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // With 2 px per value, min 0 and x = 101, round(50.5) = 51, so the value is 51.
                value = minValue + Math.round(x / pixelsPerValue);
                value = Math.max(value, minValue);
                value = Math.min(value, maxValue);
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(value);
                }
                return true;
            }
            default:
                // Up and cancel go to the default handling, so the listener is not called again
                // when the finger lifts.
                return super.onTouchEvent(event);
        }
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (value > maxValue) {
            value = maxValue;
            if (listener != null) {
                listener.onValueChanged(value);
            }
        }
        // Recomputed from the current bar width, so a range change rescales thumb positions at
        // once.
        pixelsPerValue = (float) barBitmap.getWidth() / (maxValue - minValue);
        invalidate();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            value = minValue;
            if (listener != null) {
                listener.onValueChanged(value);
            }
        }
        pixelsPerValue = (float)barBitmap.getWidth() / (maxValue - minValue);
        invalidate();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        // Not clamped to the range and not reported to the listener.
        this.value = value;
        invalidate();
    }
}
