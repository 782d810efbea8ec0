/*
 * Rotates a view by interpolating linearly between a start and end angle using the magnitude of
 * percentX; percentY has no effect.
 */
package com.valvidor.sparklemotion.animation;

import android.view.View;

import com.valvidor.sparklemotion.AnimationTarget;
import com.valvidor.sparklemotion.ViewAnimation;

public class RotationProperty extends ViewAnimation {
  private final float startRotation;
  private final float endRotation;

  public RotationProperty(AnimationTarget target,
                          float startRotation, float endRotation) {
    super(target);
    this.startRotation = startRotation;
    this.endRotation = endRotation;
  }

  @Override public void applyTransform(View view, float percentX, float percentY) {
    // Sign is dropped so movement in either direction rotates the same way.
    final float fraction = Math.abs(percentX);
    // Example: start 0, end 90, percentX -0.5 gives fraction 0.5 and rotation 45.
    float currentRotation = startRotation + fraction * (endRotation - startRotation);
    view.setRotation(currentRotation);
  }
}
