/*
 * Holds an optional rectangle and strokes its outline each time the view draws. Both setters
 * schedule a redraw with postInvalidate, so a change shows on the next frame.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import tw.com.teltenix.info.tideqlink.R;

/**
 * Draws a white outline around the highlighted rectangle, if any.
 */
public class HighlightView extends View {

    /**
     * Rectangle in this view's own drawing coordinates. Null means nothing is outlined.
     */
    private Rect highlight;
    private Paint paint;

    public HighlightView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width comes from a dimension resource, so it scales with screen density instead
        // of being a fixed pixel count.
        paint.setStrokeWidth(getResources().getDimension(R.dimen._1sdp));
        paint.setColor(Color.WHITE);
    }

    public void clearHighlight() {
        highlight = null;
        postInvalidate();
    }

    public void setHighlight(Rect highlight) {
        this.highlight = highlight;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When cleared, only the base View drawing runs, so the view shows nothing of its own.
        if (highlight != null) {
            canvas.drawRect(highlight, paint);
        }
    }
}
