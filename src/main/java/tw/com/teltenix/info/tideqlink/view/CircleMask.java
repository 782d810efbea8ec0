/*
 * Draws one anti-aliased filled circle centered in the view. Its color comes from a color resource
 * at construction and can be replaced later through setColor.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import tw.com.teltenix.info.tideqlink.R;

public class CircleMask extends View {
    private Paint paint;

    public CircleMask(Context context) {
        super(context);
        init();
    }

    public CircleMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public CircleMask(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here, so the paint exists before any draw or setColor call.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.green_darker));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius comes from the width alone, so a 100 by 60 px view gets a circle of radius 50
        // around (50, 30) that reaches past its top and bottom.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
    }

    /**
     * Only the paint changes and no invalidate is issued, so the new color shows at the view's
     * next draw.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }
}
