package tw.com.teltenix.info.tideqlink.animation;

import android.view.View;

import com.valvidor.sparklemotion.a_2;
import com.valvidor.sparklemotion.c_2;

public class ParallaxAnimator extends a_2 {

    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private final boolean includeCrossOffset;
    private Object tag;


    public ParallaxAnimator(c_2 animatable,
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

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void b(View view, float progress, float crossingProgress) {
        float xOverride = 0;

        if (includeCrossOffset) {
            xOverride = crossingProgress;
        }

        float absProgress = Math.abs(progress);
        view.setTranslationX(startX + (endX - startX) * absProgress + xOverride);
        view.setTranslationY(startY + absProgress * (endY - startY));
    }

}
