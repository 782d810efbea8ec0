/*
 * Fades a view by linear interpolation between a start and end alpha, driven by the magnitude of
 * percentX; percentY is ignored.
 */
package com.valvidor.sparklemotion.animation;

import android.view.View;

import com.valvidor.sparklemotion.AnimationTarget;
import com.valvidor.sparklemotion.ViewAnimation;

public class AlphaProperty extends ViewAnimation {

  private float startAlpha;
  private float endAlpha;

  public AlphaProperty(AnimationTarget target, float startAlpha,
                       float endAlpha) {
    super(target);
    this.startAlpha = startAlpha;
    this.endAlpha = endAlpha;
  }

  @Override
  public void applyTransform(View child, float percentX, float percentY) {
    // Using the absolute value makes negative and positive progress equal: with start 1 and end 0,
    // percentX of -0.25 or 0.25 both give alpha 0.75.
    float fraction = Math.abs(percentX);
    float alpha = startAlpha + (endAlpha - startAlpha) * fraction;
    child.setAlpha(alpha);
  }
}
