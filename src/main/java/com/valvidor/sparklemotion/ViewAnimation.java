package com.valvidor.sparklemotion;

import android.view.View;

/**
 * One change of a decor's view, driven by the scroll of the page its target names.
 */
public abstract class ViewAnimation {

  final AnimationTarget target;

  public ViewAnimation(AnimationTarget target) {
    this.target = target;
  }

  /**
   * Sets the view's properties for the given progress.
   *
   * @param view the decor's view
   * @param percentX the part of this animation's page scrolled, from 0 to 1
   * @param percentY the pixels the pager has scrolled past the decor's last page, 0 while the
   *     decor's pages are shown
   */
  public abstract void applyTransform(View view, float percentX, float percentY);
}
