package com.valvidor.sparklemotion;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout around a ViewPager. Decors are added to it behind or in front of the pager and are
 * placed by their translation from its top-left corner.
 */
public class SparkleViewPagerLayout extends FrameLayout {

  private ViewPager viewPager;

  public SparkleViewPagerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** The ViewPager child, or null if there is none. */
  public ViewPager getViewPager() {
    if (viewPager == null) {
      viewPager = findViewPager();
    }
    return viewPager;
  }

  private ViewPager findViewPager() {
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) instanceof ViewPager) {
        return (ViewPager) getChildAt(i);
      }
    }
    return null;
  }
}
