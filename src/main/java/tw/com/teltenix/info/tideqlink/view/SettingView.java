/*
 * Full-screen settings panel that opens with a growing-mask reveal from an anchor view and closes
 * by reversing it. show() sizes the mask to the anchor, scales it up and fades the settings layout
 * in, and hide() runs the opposite animation and reports completion to an OnHideListener. The idle
 * flag blocks a new show or back-click while either animation runs. The hiding flag makes isShown
 * report false during the close, so icon taps are ignored. A list of ten image rows maps each
 * position to a SettingsDialog prompt or to starting another activity or web page, and the setting
 * reads are delegated to the same SettingsDialog.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.bluetooth.ScreenSize;
import app.bluetooth.TintHelper;
import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.activity.Navigation;
import tw.com.teltenix.info.tideqlink.ble.SettingsDialog;
import tw.com.teltenix.info.tideqlink.ble.TideUrlProvider;

public class SettingView extends FrameLayout {

    private View rootView;
    private CircleMask mask;
    private View settingLayout;
    private RecyclerView functionList;
    private SettingsDialog settings;

    private OnHideListener hideListener;
    /**
     * Larger of the two screen dimensions, so the reveal covers the screen in either orientation;
     * for example 1080x1920 gives 1920.
     */
    private int screenMax;
    /**
     * Set by show() and reused by hide() so the close animation starts from the same enlarged size
     * the open ended at.
     */
    private float scale;
    /**
     * False from the start to the end of either animation. show() returns early and the back
     * button ignores clicks while it is false.
     */
    private boolean idle = true;
    /**
     * True only while the hide animation runs; read by isShown().
     */
    private boolean hiding = false;
    private Activity activity;

    public SettingView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // An Activity context is required because SettingsDialog takes one and an icon action
        // later finishes that activity.
        if (!(getContext() instanceof Activity)) {
            throw new IllegalStateException("SettingView must instance from activity");
        } else {
            settings = new SettingsDialog((Activity) getContext());
        }

        activity = (Activity) getContext();

        int[] pixels = ScreenSize.getScreenSize(getContext());

        screenMax = pixels[0] >= pixels[1] ? pixels[0] : pixels[1];

        // Inflating with this as the parent attaches the layout directly into this frame.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_setting, this);

        mask = (CircleMask) rootView.findViewById(R.id.mask);
        settingLayout = rootView.findViewById(R.id.layout_setting);

        functionList = (RecyclerView) settingLayout.findViewById(R.id.function_list);

        View back = settingLayout.findViewById(R.id.button_back);
        CheckBox checkFormatter = (CheckBox) settingLayout.findViewById(R.id.check_tideQFormatter);

        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the value back.
        checkFormatter.setChecked(isFormatterEnabled());

        checkFormatter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.setFormatterEnabled(isChecked);
            }
        });

        TintHelper.setClickListenerWithTint(back, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // ignore clicks while animating
                if (idle) {
                    hide();
                }
            }
        });

        // Stays invisible until show() is called.
        setVisibility(View.INVISIBLE);
        initList();
    }

    public boolean isFormatterEnabled() {
        return isSettingEnabled("enabledTideQFormatter");
    }

    private void initList() {
        functionList.setLayoutManager(new LinearLayoutManager(getContext()));
        functionList.setAdapter(new IconAdapter());
    }

    public void show(final View anchor, SettingView.OnHideListener hideListener) {
        if (!idle) {
            return;
        }
        this.hideListener = hideListener;

        // The mask starts at the anchor's size and position, so the reveal appears to grow out of
        // the anchor.
        mask.getLayoutParams().width = anchor.getWidth();
        mask.getLayoutParams().height = anchor.getHeight();

        mask.setX(anchor.getX());
        mask.setY(anchor.getY());

        setVisibility(VISIBLE);

        // Example: screenMax 1920 and anchor width 120 give scale 16, so the mask grows to 48
        // times its width (5760 px), far past the longest screen side.
        scale = (float) screenMax / (float) anchor.getWidth();

        AnimatorSet animator = new AnimatorSet();
        animator.setDuration(500L);

        ObjectAnimator scalexAnimator = ObjectAnimator.ofFloat(mask, "scaleX", 1, scale * 3);
        ObjectAnimator scaleyAnimator = ObjectAnimator.ofFloat(mask, "scaleY", 1, scale * 3);
        // Alpha starts below zero, so the layout only reaches visible values partway through,
        // after the mask has begun to grow.
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(settingLayout, "alpha", -0.5f, 1);

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                idle = false;
                settingLayout.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                idle = true;

            }
        });

        animator.playTogether(scalexAnimator, scaleyAnimator, listAnimator);
        animator.start();
    }

    /**
     * There is no idle check here; the back button checks idle before calling.
     */
    public void hide() {

        AnimatorSet animator = new AnimatorSet();
        animator.setDuration(500L);

        ObjectAnimator scalexAnimator = ObjectAnimator.ofFloat(mask, "scaleX", scale * 3, 1);
        ObjectAnimator scaleyAnimator = ObjectAnimator.ofFloat(mask, "scaleY", scale * 3, 1);
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(settingLayout, "alpha", 1, -0.5f);

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                hiding = true;
                idle = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hiding = false;
                idle = true;
                // The listener is notified before the panel is made invisible again.
                if (hideListener != null) {
                    hideListener.onHidden();
                }

                settingLayout.setVisibility(INVISIBLE);
                setVisibility(View.INVISIBLE);
            }
        });

        animator.playTogether(scalexAnimator, scaleyAnimator, listAnimator);
        animator.start();
        // Runs right after start(), so any open settings dialog closes as soon as the collapse
        // begins, not when it ends.
        settings.dismissDialog();
    }

    @Override
    public boolean isShown() {
        // Reports false during the hide animation even though the view is still visible, which
        // makes icon clicks ignore taps while the panel closes.
        return super.isShown() & !hiding;
    }

    /**
     * @param key setting key
     * @return setting int value
     */
    public int getSettingInt(String key) {
        return settings.readInt(key);
    }

    class IconAdapter extends RecyclerView.Adapter {

        /**
         * A raw pixel value. Rows get this margin on the left and right and half of it above and
         * below.
         */
        int padding = 15;
        int itemWidth;
        int itemHeight;
        int[] icons = new int[10];

        IconAdapter() {
            icons[0] = R.drawable.setting_04;
            icons[1] = R.drawable.setting_05;
            icons[2] = R.drawable.setting_06;
            icons[3] = R.drawable.setting_07;
            icons[4] = R.drawable.setting_08;
            icons[5] = R.drawable.setting_09;
            icons[6] = R.drawable.setting_10;
            icons[7] = R.drawable.setting_11;
            icons[8] = R.drawable.setting_12;
            icons[9] = R.drawable.setting_13;

            // Every row uses one size taken from the first icon. The width fills the screen minus
            // the side margins and the height keeps the icon's aspect. Example: screen 1080 and
            // icon 500x200 give width 1050, ratio 2.1 and height 420.
            Drawable drawable = ContextCompat.getDrawable(getContext(), icons[0]);
            itemWidth = drawable.getIntrinsicWidth();
            itemHeight = drawable.getIntrinsicHeight();

            int screenW = ScreenSize.getScreenSize(getContext())[0];
            float ratio = (float) (screenW - padding * 2) / itemWidth;
            itemWidth = screenW - padding * 2;
            itemHeight = (int) (itemHeight * ratio);
        }

        @Override
        public int getItemCount() {
            return icons.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createIconHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createIconHolder always returns an IconHolder.
            bindIcon((IconHolder) holder, position);
        }

        public void bindIcon(final IconHolder holder, int position) {
            ((ImageView) holder.itemView).setImageResource(icons[position]);
            // A new listener replaces the previous one each time a recycled row is bound.
            TintHelper.setClickListenerWithTint(holder.itemView, new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // ignore clicks while hidden or hiding
                    if (!isShown()) {
                        return;
                    }

                    // The holder's current adapter position is read at click time instead of using
                    // the captured bind position.
                    switch (holder.getAdapterPosition()) {
                        case 0:
                            settings.showCaseCapsDialog();
                            break;

                        case 1:
                            settings.showRepeatTimesDialog();
                            break;

                        case 2:
                            settings.showActionAfterScanDialog();
                            break;

                        case 3:
                            settings.showLimitDataLengthDialog();
                            break;

                        case 4:
                            settings.showNotifyDialog();
                            break;

                        case 5:
                            settings.showScannerCodeTypeDialog();
                            break;

                        case 6:
                            settings.showRestoreDefaultDialog();
                            break;

                        // Opens the Navigation activity and finishes the current one.
                        case 7:
                            Intent intent = new Intent(getContext(), Navigation.class);
                            getContext().startActivity(intent);
                            ((Activity) getContext()).finish();
                            break;

                        case 8:
                            // The link target comes from TideUrlProvider, which is given the
                            // hosting activity.
                            String linkUrl = TideUrlProvider.getLinkUrl(activity);
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                            break;

                        case 9:
                            // Opens a fixed contact web page through an ACTION_VIEW intent.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/contact")));
                            break;
                    }

                }
            });
        }

        public IconHolder createIconHolder(ViewGroup parent, int type) {
            ImageView icon = new ImageView(parent.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            params.setMargins(padding, padding / 2, padding, padding / 2);
            icon.setLayoutParams(params);
            // FIT_XY stretches each drawable to the computed row size.
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            return new IconHolder(icon);
        }

        class IconHolder extends RecyclerView.ViewHolder {
            public IconHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * clear external event listener for gc.
     */
    public void clearHideListener() {
        hideListener = null;
    }

    /**
     * Called once at the end of each completed hide animation, before the panel is set invisible.
     */
    public interface OnHideListener {
        public void onHidden();
    }

    public String getSettingString(String key) {
        return settings.readString(key);
    }

    /**
     * Reads a stored boolean through SettingsDialog; isFormatterEnabled uses this with its fixed
     * key.
     */
    public boolean isSettingEnabled(String key) {
        return settings.readBoolean(key);
    }
}
