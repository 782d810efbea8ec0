/*
 * Scales a view on both axes by interpolating each axis separately between its start and end
 * scale, with both driven by the same magnitude of percentX; percentY is ignored.
 */
package com.valvidor.sparklemotion.animation;

import android.view.View;

import com.valvidor.sparklemotion.AnimationTarget;
import com.valvidor.sparklemotion.ViewAnimation;

public class ScaleProperty extends ViewAnimation {
  private float startScaleX;
  private float startScaleY;
  private float endScaleX;
  private float endScaleY;

  public ScaleProperty(AnimationTarget target, float startScaleX,
                       float startScaleY, float endScaleX,
                       float endScaleY) {
    super(target);
    this.startScaleX = startScaleX;
    this.startScaleY = startScaleY;
    this.endScaleX = endScaleX;
    this.endScaleY = endScaleY;
  }

  @Override
  public void applyTransform(View child, float percentX, float percentY) {
    // One shared fraction keeps X and Y in step even when their start and end values differ.
    float fraction = Math.abs(percentX);
    // Example: startScaleX 1, endScaleX 0.5, percentX 0.4 gives 1 + (-0.5 * 0.4) = 0.8.
    float scaleX = startScaleX + (endScaleX - startScaleX) * fraction;
    float scaleY = startScaleY + (endScaleY - startScaleY) * fraction;
    child.setScaleX(scaleX);
    child.setScaleY(scaleY);
  }
}
