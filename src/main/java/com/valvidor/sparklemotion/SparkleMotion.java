package com.valvidor.sparklemotion;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives decors from the scroll of a SparkleViewPagerLayout's pager. At scroll position p (page
 * plus offset) a decor is shown only while its first page <= p < its last page + 1, and each of its
 * animations whose page p has reached is applied, in the order given: percentX is the part of the
 * animation's page scrolled (1 once that page has fully passed) and percentY the pixels scrolled
 * past the decor's last page (0 while the decor is shown). Animations of pages not reached yet are
 * held at their start (percentX 0) and applied before the others, so for one property the
 * animation of the latest reached page, given last, wins. Callers give the animations of one
 * property in page order.
 */
public class SparkleMotion {

  private final SparkleViewPagerLayout layout;
  private final ViewPager viewPager;
  private final List<Binding> bindings = new ArrayList<>();

  private int position;
  private float positionOffset;
  private int positionOffsetPixels;

  private SparkleMotion(SparkleViewPagerLayout layout) {
    this.layout = layout;
    this.viewPager = layout.getViewPager();
    // Until the pager first reports a scroll, its current page with no offset is the position.
    this.position = viewPager.getCurrentItem();
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
        SparkleMotion.this.position = position;
        SparkleMotion.this.positionOffset = positionOffset;
        SparkleMotion.this.positionOffsetPixels = positionOffsetPixels;
        for (Binding binding : bindings) {
          binding.apply();
        }
      }

      @Override public void onPageSelected(int position) {
      }

      @Override public void onPageScrollStateChanged(int state) {
      }
    });
  }

  /** Binds an engine to the layout's pager. */
  public static SparkleMotion with(SparkleViewPagerLayout layout) {
    return new SparkleMotion(layout);
  }

  /** Takes animations, applied in this order; the result attaches them to a decor. */
  public Binding animate(ViewAnimation... animations) {
    return new Binding(animations);
  }

  /** Animations waiting for the decor they move. */
  public class Binding {
    private final ViewAnimation[] animations;
    private Decor decor;

    Binding(ViewAnimation[] animations) {
      this.animations = animations;
    }

    /**
     * Attaches the animations to the decor, adds its view to the layout (after the pager when the
     * decor is in front, else behind it) and places it for the current position.
     */
    public void on(Decor decor) {
      this.decor = decor;
      ViewGroup.LayoutParams params = decor.view.getLayoutParams();
      if (params == null) {
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      if (decor.inFront) {
        layout.addView(decor.view, params);
      } else {
        layout.addView(decor.view, 0, params);
      }
      bindings.add(this);
      apply();
    }

    void apply() {
      AnimationTarget pages = decor.pages;
      // first <= position + offset < last + 1, with 0 <= offset < 1.
      boolean shown = position >= pages.firstPage && position <= pages.lastPage;
      decor.view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
      float percentY = 0;
      if (position > pages.lastPage) {
        // Example: last page 3, position 5 and offset 0.5 on 1080 px pages give 1620 px.
        int pageWidth = viewPager.getWidth() - viewPager.getPaddingLeft()
            - viewPager.getPaddingRight() + viewPager.getPageMargin();
        percentY = (position - pages.lastPage - 1) * pageWidth + positionOffsetPixels;
      }
      // Animations of pages not reached yet are first put at their start, latest given first, so
      // that scrolling back undoes them and, for one property, the earliest page's start wins.
      for (int i = animations.length - 1; i >= 0; i--) {
        if (position < animations[i].target.firstPage) {
          animations[i].applyTransform(decor.view, 0f, percentY);
        }
      }
      for (ViewAnimation animation : animations) {
        int page = animation.target.firstPage;
        if (position < page) {
          continue;
        }
        float percentX = position > page ? 1f : positionOffset;
        animation.applyTransform(decor.view, percentX, percentY);
      }
    }
  }
}
