/*
 * A ViewPager that screens its own touch events before the paging logic sees them, so swiping can
 * be limited to one direction or switched off. isTouchAllowed keeps state across events: the first
 * finger's down X, a pointer count and a lock flag raised by extra fingers. onTouchEvent hands an
 * event to the pager only when that check returns true. setAllowedSwipeDirection changes the rule
 * at any moment, and isSwipeAllowed answers from the same setting without touching the gesture
 * state.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockDirectionViewPager extends ViewPager {
    public enum SwipeDirection {
        all, left, right, none ;
    }

    /**
     * Set to all in the constructor. In that mode, and under none, isTouchAllowed returns before
     * it updates downX, pointerCount or pointerLocked.
     */
    private SwipeDirection allowedDirection;

    private float downX;
    private int pointerCount = 0;
    private boolean pointerLocked;

    public LockDirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.allowedDirection = SwipeDirection.all;
    }

    private boolean isTouchAllowed(MotionEvent event) {
       if (allowedDirection == SwipeDirection.all) return true;
       if (allowedDirection == SwipeDirection.none) return false;
        // Masking strips the pointer index bits, so actions from secondary pointers compare as
        // their base action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only the first down records the reference X. A down that arrives while the count
                // is already one or more locks moves instead.
                if (pointerCount < 1) {
                    downX = event.getX();
                    pointerCount ++;
                    return true;
                }
                pointerLocked = true;
                computeScroll();
                return false;
            case MotionEvent.ACTION_POINTER_UP:
                // Extracts the index of the lifted pointer. Lifting pointer 0 or 1 clears the
                // lock, and a higher index leaves it set.
                if(((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) > 1) {
                    return true;
                }
                pointerLocked = false;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The count changes only in the restricted modes, so it tracks downs and ups seen
                // while a direction rule is active.
                pointerCount --;
                if (pointerCount == 0) {
                    pointerLocked = false;
                    return true;
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger locks the gesture, so every later move is refused until pointers
                // lift.
                pointerLocked = true;
                computeScroll();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pointerLocked) {
                    return false;
                }
                try {
                    // Under right, a finger that has moved right of its down point is refused:
                    // down at 300 and move to 350 gives +50 and returns false. Under left, a
                    // negative difference is refused. So right lets only leftward finger motion
                    // through, and left only rightward.
                    if (event.getX() - downX > 0 && allowedDirection == SwipeDirection.right) {
                        return false;
                    }

                    if (event.getX() - downX < 0 && allowedDirection == SwipeDirection.left) {
                        return false;
                    }


                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
        return true;
    }

    /**
     * Depends only on the setting: none refuses everything, all accepts everything, and otherwise
     * the direction must equal the setting exactly.
     */
    public boolean isSwipeAllowed(SwipeDirection direction) {
        if(this.allowedDirection== SwipeDirection.none)//disable any swipe
            return false;

        if(this.allowedDirection == SwipeDirection.all)
            return true;

        if(direction == this.allowedDirection)
            return true;

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // A refused event never reaches the pager, so it does not scroll. An exception from
            // the pager is printed and the event is reported as unhandled.
            return isTouchAllowed(ev) && super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.allowedDirection = direction;
    }
}
