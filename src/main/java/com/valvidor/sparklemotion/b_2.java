package com.valvidor.sparklemotion;

import android.view.View;

/**
 * A decor: a view shown over the pager while the scroll position is within its pages, and moved
 * by the animations attached to it through {@link h}.
 */
public class b_2 {

  final View view;
  final AnimationTarget pages;
  final boolean inFront;

  private b_2(a_2 builder) {
    this.view = builder.view;
    this.pages = builder.pages;
    this.inFront = builder.inFront;
  }

  /** Builds a decor for a view. */
  public static class a_2 {
    private final View view;
    private AnimationTarget pages;
    private boolean inFront;

    public a_2(View view) {
      this.view = view;
    }

    /** The pages over which the view is shown. */
    public a_2 a(AnimationTarget pages) {
      this.pages = pages;
      return this;
    }

    /** Puts the view in front of the pager, so it is drawn above the pages and gets touches first. */
    public a_2 a() {
      this.inFront = true;
      return this;
    }

    public b_2 b() {
      return new b_2(this);
    }
  }
}
