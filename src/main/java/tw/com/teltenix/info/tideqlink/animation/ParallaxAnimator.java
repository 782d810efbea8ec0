/*
 * Moves a view between a start and an end translation as the animation base passes in a progress
 * value. When includeCrossOffset is set, the crossing progress is also added to X. The class only
 * stores the endpoints and a free tag; applyTransform does all the work.
 */
package tw.com.teltenix.info.tideqlink.animation;

import android.view.View;

import com.valvidor.sparklemotion.AnimationTarget;
import com.valvidor.sparklemotion.ViewAnimation;

public class ParallaxAnimator extends ViewAnimation {

    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private final boolean includeCrossOffset;
    /**
     * Opaque value for callers; applyTransform never reads it.
     */
    private Object tag;


    public ParallaxAnimator(AnimationTarget target,
                            float startX, float startY, float endX, float endY,
                            boolean includeCrossOffset) {

        super(target);

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.includeCrossOffset = includeCrossOffset;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void applyTransform(View view, float progress, float crossingProgress) {
        float crossOffsetX = 0;

        if (includeCrossOffset) {
            crossOffsetX = crossingProgress;
        }

        // Taking the absolute value makes negative progress mirror positive progress. With startX
        // 0 and endX 100, a progress of -0.5 and a progress of 0.5 both give 50.
        float absProgress = Math.abs(progress);
        // The crossing progress is added without scaling. With the values above, progress 0.5 and
        // crossingProgress 20 give a translation of 70.
        view.setTranslationX(startX + (endX - startX) * absProgress + crossOffsetX);
        view.setTranslationY(startY + absProgress * (endY - startY));
    }

}
