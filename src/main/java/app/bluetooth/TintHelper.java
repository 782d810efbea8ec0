/*
 * Darkens views while they are pressed by multiplying their colours with a fixed tint, and
 * restores them on release. tintView and untintView walk a view tree and choose by view type:
 * image drawables and bitmap or plain backgrounds get a shared multiply colour filter. Card and
 * ViewGroup colour backgrounds are instead replaced by a computed colour, and the original colour
 * is kept in the view's tag for untintView to restore. The two listener installers share the
 * static tintDepth counter, which counts presses in progress across every view that uses them.
 */
package app.bluetooth;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TintHelper {
    /**
     * Shared by every view that has one of these touch listeners; a down event increments it, and
     * an up or cancel event decrements it.
     */
    private static int tintDepth = 0;
    private static int tintColor = Color.parseColor("#AAAAAA");
    /**
     * One filter instance is reused on every tinted drawable; MULTIPLY scales each colour channel
     * by the tint's channel divided by 255.
     */
    private static PorterDuffColorFilter tintFilter =
            new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

    /**
     * Example with a tint of 170 per channel: 0xFF336699 gives r 51*170/255=34, g 102*170/255=68
     * and b 153*170/255=102, which is 0xFF224466. The input alpha is dropped, so the result is
     * always opaque.
     */
    public static int tintColor(final int colour) {
        // 將顏色的 R、G、B 值分別設置爲原來顏色的 R、G、B 值與陰影色值相應顏色值相乘後再除以255
        // 這樣陰影看起來就會柔和一些 而且數值仍是在 0-255 之間
        int r = (colour & 0x00ff0000) >> 16;
        r = r * ((tintColor & 0x00ff0000) >> 16) / 255;
        int g = (colour & 0x0000ff00) >> 8;
        g = g * ((tintColor & 0x0000ff00) >> 8) / 255;
        int b = (colour & 0x000000ff);
        b = b * (tintColor & 0x000000ff) / 255;
        return 0xff000000 + (r << 16) + (g << 8) + b;
    }

    public static void tintView(View view) {
        // ImageView and CardView are tested before ViewGroup. A CardView is itself a ViewGroup, so
        // its children are never visited.
        if (view instanceof ImageView) {
            if (((ImageView) view).getDrawable() == null) return;

            ((ImageView) view).getDrawable().setColorFilter(tintFilter);
        } else if (view instanceof CardView) {
            if (((CardView) view).getCardBackgroundColor() != null) {
                // 保存原色 供 untintView 還原
                int color = ((CardView) view).getCardBackgroundColor().getDefaultColor();
                int tinted = tintColor(color);
                // setTag replaces any tag the view already had, and untintView casts the tag back
                // to int, so the tag must hold this colour.
                view.setTag(color);
                ((CardView) view).setCardBackgroundColor(tinted);
            }
        } else if (view instanceof ViewGroup) {
            if (view.getBackground() != null) {
                if (view.getBackground() instanceof ColorDrawable) {
                    int color = ((ColorDrawable) view.getBackground()).getColor();
                    int tinted = tintColor(color);
                    view.setTag(color);
                    view.setBackgroundColor(tinted);
                } else if (view.getBackground() instanceof BitmapDrawable) {
                    view.getBackground().setColorFilter(tintFilter);
                }
            }

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tintView(((ViewGroup) view).getChildAt(i));
            }
        } else {
            if (view.getBackground() == null) return;

            // something like a TextView&EditText or a Spinner
            view.getBackground().setColorFilter(tintFilter);
        }
    }

    /**
     * Switches between two drawables by pressed state instead of filtering colours; the touch
     * listener here only keeps tintDepth up to date.
     */
    public static void setTintedClickListener(final View view, int normalDrawableId, int pressedDrawableId,
            View.OnClickListener listener) {
        if (listener != null) view.setOnClickListener(listener);

        final StateListDrawable drawable = new StateListDrawable();
        // The pressed state is added first because a StateListDrawable uses the first entry that
        // matches, and the empty state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(view.getContext(), pressedDrawableId));
        drawable.addState(new int[]{}, ContextCompat.getDrawable(view.getContext(), normalDrawableId));

        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false lets the view handle the down event itself, so it shows
                        // the pressed drawable and can still click later.
                        tintDepth++;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        return false;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                // Up and every other action not listed (cancel) decrement. The
                // event is consumed, blocking the click, while other presses keep the count above
                // zero.
                tintDepth--;
                return tintDepth > 0;
            }
        });
    }

    /**
     * Tints the view's whole tree on press and restores it on release or cancel; the click fires
     * only when the up event is not consumed.
     */
    public static void setClickListenerWithTint(final View view, View.OnClickListener listener) {
        if (listener != null) view.setOnClickListener(listener);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        tintDepth++;
                        TintHelper.tintView(v);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        return false;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                tintDepth--;
                TintHelper.untintView(v);
                return tintDepth > 0;
            }
        });
    }

    /**
     * Mirrors tintView branch by branch; a card or colour background with no stored tag keeps its
     * current colour.
     */
    public static void untintView(View view) {
        if (view instanceof ImageView) {
            if (((ImageView) view).getDrawable() == null) return;

            ((ImageView) view).getDrawable().setColorFilter(null);
        } else if (view instanceof CardView) {
            if (view.getTag() != null) {
                ((CardView) view).setCardBackgroundColor((int) view.getTag());
            }
        } else if (view instanceof ViewGroup) {
            if (view.getBackground() != null) {
                if (view.getBackground() instanceof ColorDrawable) {
                    if (view.getTag() != null) view.setBackgroundColor((int) view.getTag());
                } else if (view.getBackground() instanceof BitmapDrawable) {
                    view.getBackground().setColorFilter(null);
                }
            }

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                untintView(((ViewGroup) view).getChildAt(i));
            }
        } else {
            if (view.getBackground() == null) return;

            // something like a TextView&EditText or a Spinner
            view.getBackground().setColorFilter(null);
        }
    }
}
