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
    private Object tag;


    public ParallaxAnimator(AnimationTarget animatable,
                            float startX, float startY, float endX, float endY,
                            boolean includeCrossOffset) {

        super(animatable);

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
        float xOverride = 0;

        if (includeCrossOffset) {
            xOverride = crossingProgress;
        }

        float absProgress = Math.abs(progress);
        view.setTranslationX(startX + (endX - startX) * absProgress + xOverride);
        view.setTranslationY(startY + absProgress * (endY - startY));
    }

}
