/*
 * The measured size comes from a fixed per-step width, the point radius and text metrics. The
 * drawn layout instead comes from the real width, since onDraw recomputes the step width and the
 * committed position on every pass. Touches update the step index and touchX. touchX works both as
 * the thumb position and as the flag showing that a gesture is active. The range and radius
 * setters only store values, which the next measure or draw then reads.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import tw.com.teltenix.info.tideqlink.R;

/**
 * A stepped slider with a circle and a label at each step. The selection snaps to a step and
 * reaches the listener only when the gesture ends.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Seeker extends View {
    public interface OnSeekerChangedListener {
        void onSelectionChanged(int selection);
    }

    /**
     * Used only for unconstrained measuring. The step width actually drawn is derived from the
     * real width in onDraw.
     */
    private final float itemWidth = 60;
    /**
     * These two defaults are raw pixels. The text size and text offset defaults are multiplied by
     * density in initAttributes.
     */
    private final float defaultLineStroke = 10;
    private final float defaultPointRadius = 15;
    private final int defaultMin = 0;
    private final int defaultMax = 4;
    private final int textColor = Color.parseColor("#293147");
    private final int accentColor = Color.parseColor("#12A8A8");
    private final float defaultTextOffset = 25;
    private final float defaultTextSize = 15;
    private float lineStroke;
    private float pointRadius;
    private float selectedRadius;
    private float stepWidth;
    private float textOffset;
    private float textSize;
    private int minValue = defaultMin;
    private int maxValue = defaultMax;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A step index from 0 to maxValue - minValue, not a value inside the min..max range.
     */
    private int selection = 0;
    private OnSeekerChangedListener listener;
    private float selectionX = 0;
    /**
     * Zero means no gesture is in progress. drawSeeker then hides the thumb.
     */
    private float touchX = 0;

    public Seeker(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public Seeker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public Seeker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Seeker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private int measureWidth(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            // For the default range 0..4 with a 15 px radius and no padding, the width is 60 * 4 +
            // 30 = 270 px.
            result = (int) (itemWidth * (maxValue - minValue) + getPaddingLeft() + getPaddingRight()+ pointRadius * 2);

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Attributes missing from XML fall back to the defaults. The array is recycled only after
        // every read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Seeker);
        float density = getContext().getResources().getDisplayMetrics().density;
        textSize = ta.getDimension(R.styleable.Seeker_textSize, defaultTextSize * density);
        textOffset = ta.getDimension(R.styleable.Seeker_textOffset, defaultTextOffset * density);
        lineStroke = ta.getDimension(R.styleable.Seeker_lineStroke, defaultLineStroke);
        pointRadius = ta.getDimension(R.styleable.Seeker_pointRadius, defaultPointRadius);
        // The selected dot is 3 dp smaller than the step circles. At density 2 with a 15 px radius
        // that gives 9 px, so the step circle shows as a ring around it.
        selectedRadius = pointRadius - 3 * density;
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        selectedPaint.setColor(accentColor);
        thumbPaint.setColor(accentColor);
        thumbPaint.setAlpha(192);
        // Starting position at step zero. onDraw replaces it with the position of the current
        // selection.
        selectionX = getPaddingLeft() + pointRadius;
        ta.recycle();
    }

    private int measureHeight(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            float textHeight = -textPaint.ascent() + textPaint.descent();
            // Stacks the circle row, the gap below it and one line of text, measured ascent to
            // descent.
            float itemHeight = textOffset + textHeight + pointRadius * 2;
            result = (int) (itemHeight + getPaddingTop() + getPaddingBottom());

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    void drawSeeker(Canvas canvas) {
        // The track is centered on the circle row and runs from the first step's center to the
        // last.
        float lineTop = getPaddingTop() + pointRadius - lineStroke / 2;
        canvas.drawRect(getPaddingLeft() + pointRadius, lineTop, getWidth() - getPaddingRight() - pointRadius, lineTop + lineStroke, textPaint);

        float pointY = getPaddingTop() + pointRadius;
        for (int i = 0; i <= maxValue - minValue; i++) {
            float pointX = stepWidth * i;
            canvas.drawCircle(pointX + getPaddingLeft() + pointRadius, pointY, pointRadius, textPaint);

            String text;
            if (i == 0) {
                // Step zero gets its own label. Each other step combines its index with a shared
                // suffix.
                text = "\u7121";
            } else {
                text = i + "\u6b21";
            }
            Rect textRect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textRect);
            // Baseline sits below the circles and the offset gap, at half the text line height.
            float textY = pointY + pointRadius + textOffset + (-textPaint.ascent() + textPaint.descent()) / 2;
            // Centers each label on its step using the measured bounds width.
            canvas.drawText(text, pointX + getPaddingLeft() + pointRadius - textRect.width() / 2, textY, textPaint);
        }

        // When the thumb sits on the committed step, the accent dot is skipped and only the
        // translucent thumb shows there.
        if (touchX != selectionX) {
            canvas.drawCircle(selectionX, pointY, selectedRadius, selectedPaint);
        }

        if (touchX != 0) {
            canvas.drawCircle(touchX, pointY, selectedRadius, thumbPaint);
        }
    }

    public int getSelection() {
        return selection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on each draw so that layout changes and setSelection land correctly. With
        // width 270, no padding, radius 15 and range 0..4, stepWidth = 240 / 4 = 60, and selection
        // 2 sits at x = 135.
        stepWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - pointRadius * 2) / (maxValue - minValue);
        selectionX = stepWidth * selection + getPaddingLeft() + pointRadius;
        drawSeeker(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getPaddingLeft();
        float maxX = getWidth() - getPaddingLeft() - getPaddingRight() - pointRadius * 2;
        // Clamps the touch before snapping, so a finger left of the first circle maps to step
        // zero.
        float newX = Math.min(Math.max(x, pointRadius), maxX);
        // Uses the current width, so snapping does not rely on an earlier draw.
        float stepWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - pointRadius * 2) / (maxValue - minValue);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // Snaps to the nearest step, so x = 100 with a 15 px radius and 60 px steps rounds
                // 1.42 to 1. The step index counts from zero up to maxValue - minValue.
                selection = Math.round((newX - pointRadius) / stepWidth);
                selection = Math.max(selection, 0);
                selection = Math.min(selection, maxValue - minValue);
                // positioned with the step width from the last draw
                touchX = this.stepWidth * selection + getPaddingLeft() + pointRadius;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Clearing touchX hides the thumb on the next draw. The listener hears only this
                // final selection, also when a parent takes the gesture over.
                touchX = 0;
                selection = Math.round((newX - pointRadius) / stepWidth);
                selection = Math.max(selection, 0);
                selection = Math.min(selection, maxValue - minValue);
                invalidate();
                if (listener != null) {
                    listener.onSelectionChanged(selection);
                }
                return true;
            }
            default:
                // Other actions, such as a second pointer, go to the default View handling without
                // changing the selection.
                return super.onTouchEvent(event);
        }
    }

    public void setLineStroke(float lineStroke) {
        this.lineStroke = lineStroke;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        // Stored only. Neither this setter nor setMinValue or setPointRadius requests layout or a
        // redraw, so the change applies at the next measure or draw.
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setOnSeekerChangedListener(OnSeekerChangedListener listener) {
        this.listener = listener;
    }

    public void setPointRadius(float pointRadius) {
        this.pointRadius = pointRadius;
    }

    public void setSelection(int selection) {
        // Stored as given and not reported to the listener. onDraw converts it to a position.
        this.selection = selection;
        invalidate();
    }
}
