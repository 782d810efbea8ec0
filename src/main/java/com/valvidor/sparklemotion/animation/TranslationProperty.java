/*
 * Moves a view by interpolating its X and Y translation between start and end values using the
 * magnitude of percentX, and can add percentY straight onto the X translation when the secondary
 * offset flag is set.
 */
package com.valvidor.sparklemotion.animation;

import android.view.View;

import com.valvidor.sparklemotion.AnimationTarget;
import com.valvidor.sparklemotion.ViewAnimation;

public class TranslationProperty extends ViewAnimation {

  private final float startX;
  private final float startY;
  private final float endX;
  private final float endY;
  private final boolean useSecondaryOffset;

  public TranslationProperty(AnimationTarget target, float startX,
                             float startY, float endX, float endY, boolean useSecondaryOffset) {
    super(target);
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.useSecondaryOffset = useSecondaryOffset;
  }

  @Override public void applyTransform(View view, float percentX, float percentY) {
    // Optionally shift the horizontal translation by the secondary offset.
    float secondaryX = 0;
    if (useSecondaryOffset) {
      // percentY is added as is, not multiplied by fraction or by any range, so it shifts X by
      // that many pixels on top of the interpolated value.
      secondaryX = percentY;
    }
    final float fraction = Math.abs(percentX);
    // Example: startX 0, endX 200, percentX -0.25, flag on and percentY 10 gives 0 + 50 + 10 = 60.
    float currentX = startX + fraction * (endX - startX) + secondaryX;
    // Y never uses percentY, whatever the flag.
    float currentY = startY + fraction * (endY - startY);

    view.setTranslationX(currentX);
    view.setTranslationY(currentY);
  }
}
