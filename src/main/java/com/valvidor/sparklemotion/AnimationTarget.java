package com.valvidor.sparklemotion;

/**
 * A page or an inclusive range of pages of the pager. An animation's target names the page whose
 * scroll drives it; a decor's target names the pages over which it is shown.
 */
public class AnimationTarget {

  final int firstPage;
  final int lastPage;

  private AnimationTarget(int firstPage, int lastPage) {
    this.firstPage = firstPage;
    this.lastPage = lastPage;
  }

  /** The single page {@code page}. */
  public static AnimationTarget singlePage(int page) {
    return new AnimationTarget(page, page);
  }

  /** The pages {@code firstPage} to {@code lastPage}, both included. */
  public static AnimationTarget pageRange(int firstPage, int lastPage) {
    return new AnimationTarget(firstPage, lastPage);
  }
}
