package com.valvidor.sparklemotion;

import android.view.View;

/**
 * A decor: a view shown over the pager while the scroll position is within its pages, and moved
 * by the animations attached to it through {@link SparkleMotion}.
 */
public class Decor {

  final View view;
  final AnimationTarget pages;
  final boolean inFront;

  private Decor(Builder builder) {
    this.view = builder.view;
    this.pages = builder.pages;
    this.inFront = builder.inFront;
  }

  /** Builds a decor for a view. */
  public static class Builder {
    private final View view;
    private AnimationTarget pages;
    private boolean inFront;

    public Builder(View view) {
      this.view = view;
    }

    /** The pages over which the view is shown. */
    public Builder setPages(AnimationTarget pages) {
      this.pages = pages;
      return this;
    }

    /** Puts the view in front of the pager, so it is drawn above the pages and gets touches first. */
    public Builder inFront() {
      this.inFront = true;
      return this;
    }

    public Decor build() {
      return new Decor(this);
    }
  }
}
