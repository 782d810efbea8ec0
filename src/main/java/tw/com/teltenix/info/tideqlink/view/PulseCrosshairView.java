/*
 * Draws a white outlined box the size of the view, with a short tick pointing inward from the
 * middle of each edge, and can pulse it by stretching one axis while squeezing the other. start
 * builds the expand and shrink animators once, plays them in order as one set, and replays the set
 * each time it ends while running is true. stop clears running before it cancels the set, so the
 * end callback that follows the cancel does not start the set again. A start call while the pulse
 * is already running does nothing.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import tw.com.teltenix.info.tideqlink.R;

public class PulseCrosshairView extends View {

    /**
     * Tick length in dp, turned into pixels once by init. With a density of 2 it becomes 20 px.
     */
    private float armLength = 10;
    private float strokeWidth;

    private Paint paint;

    private boolean running;

    private ValueAnimator expandAnimator;
    private ValueAnimator shrinkAnimator;
    private AnimatorSet animatorSet;

    public PulseCrosshairView(Context context) {
        super(context);

        init();
    }

    private void init() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        armLength *= displayMetrics.density;

        // Stroke width is read from a dimension resource, so it scales with the screen, unlike
        // armLength.
        strokeWidth = getResources().getDimension(R.dimen._1sdp);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
    }

    public void start() {
        // The running flag blocks a second start, which would restart the set from the beginning.
        if (running) {
            return;
        }

        if (expandAnimator == null) {
            expandAnimator = ValueAnimator.ofFloat(1, 1.5f);
            expandAnimator.setDuration(1000);
            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setScaleX((float) animation.getAnimatedValue());
                    // The Y scale is 2 minus the X scale, so the two scales always add up to 2. At
                    // the peak of 1.5, Y is 0.5, and the box becomes wide and flat.
                    setScaleY(2 - (float) animation.getAnimatedValue());
                }
            });
        }

        if (shrinkAnimator == null) {
            shrinkAnimator = ValueAnimator.ofFloat(1.5f, 1);
            // The shrink takes 2000 ms, twice as long as the expand, so each pulse cycle lasts 3
            // seconds.
            shrinkAnimator.setDuration(2000);
            shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setScaleX((float) animation.getAnimatedValue());
                    setScaleY(2 - (float) animation.getAnimatedValue());
                }
            });
        }

        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(expandAnimator, shrinkAnimator);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Loop the pulse while running
                    if (running) {
                        animatorSet.start();
                    }
                }
            });
        }

        animatorSet.start();
        // running is set only after the first start, but the end listener reads it only when the
        // set finishes, so the loop still sees true.
        running = true;
    }

    public void stop() {
        running = false;

        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a STROKE paint this draws only the outline of the view bounds.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // The four lines run armLength inward from the midpoints of the top, left, bottom and
        // right edges. The integer halving puts the midpoint of a 101 px wide view at 50.
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, armLength, paint);
        canvas.drawLine(0, getHeight() / 2, armLength, getHeight() / 2, paint);
        canvas.drawLine(getWidth() / 2, getHeight(), getWidth() / 2, getHeight() - armLength, paint);
        canvas.drawLine(getWidth(), getHeight() / 2, getWidth() - armLength, getHeight() / 2, paint);
    }
}
