// Stand-in for the SwipeRevealLayout library: a row whose main (second) child slides left to
// reveal the first child, which lies behind it at the right end.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRevealLayout extends ViewGroup {

    /** Hears a row's swipes. */
    public interface SwipeListener {
        /** Called when the row has opened. */
        void onOpened(SwipeRevealLayout view);
    }

    /** Empty SwipeListener, so callers override only what they need. */
    public static class SimpleSwipeListener implements SwipeListener {
        /** Called when the row has opened. */
        @Override
        public void onOpened(SwipeRevealLayout view) {
        }
    }

    /** ViewBinderHelper's hook: hears every change of the open state, apart from the caller's listener. */
    interface StateHook {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private static final int SETTLE_MS = 200;

    private final int touchSlop;
    private SwipeListener swipeListener;
    StateHook stateHook;
    private boolean opened;
    private boolean dragging;
    private boolean settling;
    private float downX;
    private float downY;
    private float startOffset;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    /** Moves the main child to the open or closed place; notify tells the hook and listener of a change. */
    void setOpened(boolean open, boolean animate, boolean notify) {
        boolean changed = open != opened;
        opened = open;
        View main = getMainView();
        if (main != null) {
            main.animate().cancel();
            settling = animate;
            if (animate) {
                main.animate().translationX(targetOffset()).setDuration(SETTLE_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                settling = false;
                            }
                        });
            } else {
                main.setTranslationX(targetOffset());
            }
        }
        if (changed && notify) {
            if (stateHook != null) {
                stateHook.onStateChanged(this, open);
            }
            if (open && swipeListener != null) {
                swipeListener.onOpened(this);
            }
        }
    }

    private View getMainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getBehindWidth() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredWidth() : 0;
    }

    private float targetOffset() {
        return opened ? -getBehindWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int fillHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            width = Math.max(width, child.getMeasuredWidth());
            // A child matching the parent's height follows the others rather than setting the height.
            if (lp.height == LayoutParams.MATCH_PARENT) {
                fillHeight = Math.max(fillHeight, child.getMeasuredHeight());
            } else {
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height > 0 ? height : fillHeight, heightMeasureSpec));

        // Children that match the parent take the row's final size.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            if (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT) {
                child.measure(lp.width == LayoutParams.MATCH_PARENT
                                ? MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY)
                                : getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                        lp.height == LayoutParams.MATCH_PARENT
                                ? MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
                                : getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The behind child sits at the right end; the main child starts at the left.
            int left = i == 0 && getChildCount() > 1 ? r - l - child.getMeasuredWidth() : 0;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        View main = getMainView();
        if (main != null && !dragging && !settling) {
            main.setTranslationX(targetOffset());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return getMainView() != null;
    }

    /** Follows a horizontal drag and settles on release; returns whether a drag is under way. */
    private boolean track(MotionEvent event) {
        View main = getMainView();
        if (main == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    // Clearly horizontal: take the drag from here on, leaving vertical moves to the parent.
                    dragging = true;
                    main.animate().cancel();
                    settling = false;
                    startOffset = main.getTranslationX() - dx;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    main.setTranslationX(Math.max(-getBehindWidth(), Math.min(0, startOffset + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setOpened(-main.getTranslationX() > getBehindWidth() / 2f, true, true);
                    return true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }
}
