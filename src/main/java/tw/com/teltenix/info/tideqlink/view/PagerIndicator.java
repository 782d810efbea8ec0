/*
 * Draws a row of outlined dots, one per page of a ViewPager, plus a filled dot that slides between
 * them as the pager scrolls. setViewPager reads the page count and registers two listeners. The
 * adapter listener refreshes the count when the adapter is replaced. The page listener stores the
 * position and fractional offset, then invalidates. onDraw turns the count, position and offset
 * into dot positions. Until setViewPager supplies a count it stays zero, so no outlines are drawn.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class PagerIndicator extends View {
    private ViewPager viewPager;
    private int pageCount;
    private float currentPage;
    private float pageOffset;
    private float dotSize;
    private float dotSpacing;
    private Paint strokePaint;
    private Paint fillPaint;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the visible area, and positionOffset is its 0 to
            // 1 fraction toward the next page. Together they place the filled dot between two
            // outlines.
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            // A null adapter leaves the previous count in place.
            if (newAdapter != null) {
                pageCount = newAdapter.getCount();
            }
        }
    };

    public PagerIndicator(Context context) {
        super(context);
        init();
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private int measureWidth(int measureSpec) {
        // Width always takes the spec size, whatever the mode.
        return MeasureSpec.getSize(measureSpec);
    }

    private void init() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Dot size and gap scale with screen width. A 1080 px wide screen gives 27 px dots, 27 px
        // gaps and a 2.7 px outline.
        dotSize = metrics.widthPixels / 40f;
        dotSpacing = dotSize;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dotSize / 10f);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
    }

    private int measureHeight(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            // The unconstrained height is the dot size plus its ceiling, 54 px for 27 px dots.
            result = (int) (dotSize + Math.ceil(dotSize));

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        // The count is read here, and again whenever the adapter is replaced.
        if (viewPager.getAdapter() != null) {
            pageCount = viewPager.getAdapter().getCount();
        }
        // Both listeners are added on each call and never removed here.
        viewPager.addOnAdapterChangeListener(adapterChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Left edge of the first dot, with the int divisions truncating. For 3 pages and 27 px
        // dots both quotients are 1, so x = W/2 - 27 - 27 - 13.5 = W/2 - 67.5. The loop below then
        // centers the dots at W/2 - 54, W/2 and W/2 + 54.
        float x = getWidth() / 2 - (pageCount - 1) / 2 * dotSize - pageCount / 2 * dotSpacing - dotSize / 2;
        // Top of the dot row, centered vertically in the view.
        float y = (getHeight() - dotSize) / 2;
        for (int i = 0; i < pageCount; i++) {
            float ix = dotSize * i + x + i * dotSpacing + dotSize / 2;
            float iy = dotSize / 2 + y;
            canvas.drawCircle(ix, iy, dotSize / 2, strokePaint);
        }

        // Uses the same center formula as the outlines, with i = currentPage.
        float cx = x + currentPage * dotSize + currentPage * dotSpacing + dotSize / 2;
        float cy = y + dotSize / 2;
        // Adds the offset fraction of one dot-plus-gap pitch. With 27 px dots, an offset of 0.5
        // moves the dot 27 px, halfway to the next outline.
        cx = cx + (dotSize + dotSpacing) * pageOffset;
        canvas.drawCircle(cx, cy, dotSize / 2, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
