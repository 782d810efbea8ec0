/*
 * Builds the detection screen as a stack of child views: a full-size highlight overlay, a
 * weak-signal alert that starts hidden, an optional top background image, a pulsing crosshair, and
 * one state layout swapped in by showState. Each state method removes the previous layout and
 * cancels its endless animator. It then inflates a new layout, places the icons with translations
 * derived from drawable intrinsic sizes, and starts fresh animations. The scanner-control state
 * drops the background and starts the crosshair, while the other four states stop the crosshair.
 * Button clicks go to the registered BehaviorListener when one is set. Scan mode, flash support
 * and weak-signal visibility live in fields that survive layout swaps.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bluetooth.ScreenSize;
import app.bluetooth.TintHelper;
import tw.com.teltenix.info.tideqlink.R;

/**
 * Root view of the detection screen.
 */
public class DetectOverlayView extends FrameLayout {
    final String className = this.getClass().getSimpleName();
    
    /**
     * Screens that showState can switch to; each value is routed to exactly one private show
     * method.
     */
    public enum DetectState {
        SHOW_BLUETOOTH_ENABLED, SHOW_CAMERA_PERMISSION_GRANTED, SHOW_FINDING_DEVICE, SHOW_SOFTWARE_UPDATE, SHOW_SCANNER_CONTROL
    }

    /**
     * Callbacks for taps on the inflated layouts; every call site checks for a null listener
     * first, so taps made while none is registered are dropped.
     */
    public interface BehaviorListener {
        /**
         * Fired by the back button of the scanner-control layout.
         */
        public void onBackClick();

        /**
         * Receives the tapped settings button view.
         */
        public void onSettingsClick(View view);

        public void onRecordsClick(View view);

        /**
         * Receives the mode after it has been toggled; true means scan once.
         */
        public void onScanModeChanged(boolean isOnce);

        public void onFlashClick(View view);

        /**
         * Fired by the main button of the finding-device layout.
         */
        public void onRetry();

        /**
         * Fired by the button of the software-update layout.
         */
        public void onUpdateClick();

        /**
         * Fired by the offline button of the finding-device layout.
         */
        public void onOfflineClick();
    }

    /**
     * Used only to obtain the inflater below.
     */
    private Activity activity;
    private LayoutInflater inflater;

    private BehaviorListener behaviorListener;

    /**
     * Cleared by the first playIntroAnimation call and never set back, so the intro plays once for
     * the life of this view.
     */
    private boolean introPending = true;
    /**
     * The state layout currently attached; removeCurrentLayout detaches it but does not clear this
     * reference.
     */
    private View currentLayout;
    /**
     * The endless animation of the current layout, cancelled when the layout is removed, and that
     * of the weak-signal alert, cancelled when the alert is hidden or shown again.
     */
    private Animator layoutAnimator;
    private Animator weakSignalAnimator;
    /**
     * Attached only while toggleBackground(true) is in effect; the addView override keeps it above
     * later children.
     */
    private ImageView backgroundImage;
    /**
     * Sized and centred in the constructor, but attached and detached only by setScanActive.
     */
    private PulseCrosshairView scanView;
    /**
     * Added first in the constructor, so it draws beneath every later child.
     */
    private HighlightView overlay;
    /**
     * Inflated once and reused; setWeakSignalVisible positions its parts each time it is shown.
     */
    private View weakSignalView;
    /**
     * These three are assigned only in showScannerControl. setTipText checks for null, but
     * setSignalLevel, setSignalVisible and setBackButtonVisible need that state to have been shown
     * first.
     */
    private View backButton;
    private ImageView signalIcon;
    private TextView tipText;

    /**
     * Read with index 0 as the width and index 1 as the height throughout this class.
     */
    private int[] screenSize;
    /**
     * Shorter screen side, used to size the crosshair.
     */
    private int screenMin;

    /**
     * Read only while the scanner-control layout is built, so setSupportedFlash must come before
     * that state is shown to take effect.
     */
    private boolean supportedFlash;
    /**
     * Starts false and is flipped by the scan-mode button; it outlives layout rebuilds, so the
     * icon is restored when the scanner control is shown again.
     */
    private boolean scanOnce;
    /**
     * Mirrors the last value passed to setWeakSignalVisible.
     */
    private boolean weakSignalVisible;

    public DetectOverlayView(Activity activity) {
        super(activity);
        this.activity = activity;

        inflater = LayoutInflater.from(this.activity);

        screenSize = ScreenSize.getScreenSize(getContext());
        screenMin = Math.min(screenSize[0], screenSize[1]);

        // Created before the first addView call because the overridden addView reads this field.
        backgroundImage = new ImageView(getContext());
        backgroundImage.setImageResource(R.drawable.main_28);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // A square a quarter of the shorter side; on a 1080x1920 screen it is 270x270 px, centred.
        LayoutParams lp = new LayoutParams(screenMin / 4, screenMin / 4);
        lp.gravity = Gravity.CENTER;

        scanView = new PulseCrosshairView(getContext());
        scanView.setLayoutParams(lp);

        overlay = new HighlightView(getContext());
        overlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(overlay);

        // Runs after the overlay is added, so the background is stacked above it; adding the
        // weak-signal view next raises the background again.
        toggleBackground(true);

        // Inflated without attaching, so its XML layout params are built for this FrameLayout,
        // then added explicitly through the addView override.
        weakSignalView = inflater.inflate(R.layout.detect_alert_weak_signal, this,
                false);
        // Kept invisible until setWeakSignalVisible(true).
        weakSignalView.setVisibility(View.INVISIBLE);
        addView(weakSignalView);
    }

    /**
     * Adding happens only when the image is detached, so repeated true calls change nothing. The
     * height keeps the drawable's aspect ratio at full screen width: a 720x400 drawable on a 1080
     * px wide screen gets 400*1080/720 = 600 px. Hiding also clears the root background by passing
     * resource 0.
     */
    private void toggleBackground(boolean visible) {
        if (visible) {
            if (backgroundImage.getParent() == null) {
                int intrinsicWidth = backgroundImage.getDrawable().getIntrinsicWidth();
                int intrinsicHeight = backgroundImage.getDrawable().getIntrinsicHeight();
                addView(backgroundImage, new ViewGroup.LayoutParams(screenSize[0],
                        intrinsicHeight * screenSize[0] / intrinsicWidth));
                setBackgroundResource(R.drawable.main_06);
            }
        } else {
            removeView(backgroundImage);
            setBackgroundResource(0);
        }
    }

    /**
     * Shared start of the four non-scanner states: the background is shown, the crosshair stopped
     * and removed, the old layout and its animator dropped, and the new layout added and given the
     * intro. The tag, logo and tip are then stacked vertically around a common offset.
     */
    private void showBluetoothEnabled() {
        toggleBackground(true);
        setScanActive(false);
        removeCurrentLayout();

        currentLayout = inflater.inflate(R.layout.detect_layout_enable_bluetooth, this,
                false);
        addView(currentLayout);
        playIntroAnimation();

        final ImageView tagView = (ImageView) currentLayout.findViewById(R.id.icon_tag);
        ImageView logoView = (ImageView) currentLayout.findViewById(R.id.icon_logo);
        ImageView tipView = (ImageView) currentLayout.findViewById(R.id.icon_tip);

        // With a logo 480 px tall, offset is -60, so the tag sits at -300, the logo at -60 and the
        // tip at 180.
        int offset = -logoView.getDrawable().getIntrinsicHeight() / 8;
        tagView.setTranslationY(-logoView.getDrawable().getIntrinsicHeight() / 2 + offset);
        logoView.setTranslationY(offset);
        tipView.setTranslationY(logoView.getDrawable().getIntrinsicHeight() / 2 + offset);

        // Captured after positioning, so the bobbing swings around the tag's placed height rather
        // than zero.
        final float baseY = tagView.getTranslationY();
        // Integer division of the tag height; a 130 px tag gives the range -10 to 20, so the tag
        // moves between baseY+10 and baseY-20, reversing every 2 s forever.
        ValueAnimator tagAnim = ValueAnimator.ofFloat(
                -tagView.getDrawable().getIntrinsicHeight() / 13,
                2 * tagView.getDrawable().getIntrinsicHeight() / 13);
        tagAnim.setDuration(2000);
        tagAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        tagAnim.setRepeatCount(ValueAnimator.INFINITE);
        tagAnim.setRepeatMode(ValueAnimator.REVERSE);
        tagAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tagView.setTranslationY(baseY - (Float) animation.getAnimatedValue());
            }
        });
        tagAnim.start();
        // Stored so the next removeCurrentLayout cancels it.
        layoutAnimator = tagAnim;
    }

    /**
     * Same sequence as the Bluetooth state but with a static layout. With a logo 480 px tall, the
     * offset is -80, 7*480/10 is 336, and the tip lands at 256.
     */
    private void showCameraPermission() {
        toggleBackground(true);
        setScanActive(false);
        removeCurrentLayout();

        currentLayout = inflater.inflate(
                R.layout.detect_layout_enable_camera_permission, this, false);
        addView(currentLayout);
        playIntroAnimation();

        ImageView logoView = (ImageView) currentLayout.findViewById(R.id.icon_logo);
        ImageView tipView = (ImageView) currentLayout.findViewById(R.id.icon_tip);

        int offset = -logoView.getDrawable().getIntrinsicHeight() / 6;
        logoView.setTranslationY(offset);
        tipView.setTranslationY(7 * logoView.getDrawable().getIntrinsicHeight() / 10
                + offset);
    }

    /**
     * Positions the logo, tip and two magnifiers, starts a 6 s loop that moves the magnifiers in
     * turn, and wires the retry and offline buttons.
     */
    private void showFindingDevice() {
        toggleBackground(true);
        setScanActive(false);
        removeCurrentLayout();

        currentLayout = inflater.inflate(R.layout.detect_layout_finding_device, this,
                false);
        addView(currentLayout);
        playIntroAnimation();

        final ImageView logoView = (ImageView) currentLayout.findViewById(R.id.icon_logo);
        final ImageView leftMagnifier = (ImageView) currentLayout
                .findViewById(R.id.icon_left_magnifier);
        final ImageView rightMagnifier = (ImageView) currentLayout
                .findViewById(R.id.icon_right_magnifier);
        final ImageView tipView = (ImageView) currentLayout.findViewById(R.id.icon_tip);
        final View buttonView = currentLayout.findViewById(R.id.icon_button);
        final View offlineView = currentLayout.findViewById(R.id.button_offline);

        // Set initial positions.
        final int offset = -logoView.getDrawable().getIntrinsicHeight() / 6;
        // Same value as offset, so the logo is raised by twice it; with a logo 480 px tall, the
        // logo is at -160 and the tip at 288-160 = 128.
        final int logoShift = -logoView.getDrawable().getIntrinsicHeight() / 6;

        logoView.setTranslationY(logoShift + offset);
        tipView.setTranslationY(3 * logoView.getDrawable().getIntrinsicHeight() / 5
                + logoShift + offset);

        // Button position has to be set after layout has been performed.
        tipView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the callback runs once; after the first layout pass it
                        // copies the tip's translation onto both buttons.
                        tipView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int currentY = (int) tipView.getTranslationY();

                        buttonView.setTranslationY(currentY);
                        offlineView.setTranslationY(currentY);
                    }
                });

        // For a 100x120 magnifier, dx is 20 and dy is 60; with a logo 660 px wide, the left
        // magnifier starts at x -220 and the right one at 220.
        final int dx = leftMagnifier.getDrawable().getIntrinsicWidth() / 5;
        final int dy = leftMagnifier.getDrawable().getIntrinsicHeight() / 2;

        final float leftStartX = -logoView.getDrawable().getIntrinsicWidth() / 3.3f - dx;
        final float magnifierBaseY = dy + logoShift;
        float rightStartX = logoView.getDrawable().getIntrinsicWidth() / 3.3f + dx;

        leftMagnifier.setTranslationX(leftStartX);
        leftMagnifier.setTranslationY(offset + magnifierBaseY);

        rightMagnifier.setTranslationX(rightStartX);
        rightMagnifier.setTranslationY(offset + magnifierBaseY);

        // AnimatorSet passes its duration and interpolator to every child, so each of the four
        // animators loops over 6 s linearly; eleven keyframes split that into ten 0.6 s steps.
        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(6 * 1000);

        // The left magnifier steps out by dx at 0-0.6 s, holds until 1.2 s, returns by 1.8 s,
        // rests, then steps out again at 3.6-4.2 s, holds until 4.8 s and returns by 5.4 s.
        ValueAnimator leftAnim1 = ValueAnimator.ofFloat(0, dx, dx, 0, 0, 0, 0, dx, dx, 0,
                0);
        leftAnim1.setRepeatCount(ValueAnimator.INFINITE);
        leftAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                leftMagnifier.setTranslationX(leftStartX
                        + (Float) animator.getAnimatedValue());
            }
        });

        // Same timing as the horizontal keyframes but with dy, and subtracted from the base, so
        // the lens rises while it moves right.
        ValueAnimator leftAnim2 = ValueAnimator.ofFloat(0, dy, dy, 0, 0, 0, 0, dy, dy, 0,
                0);
        leftAnim2.setRepeatCount(ValueAnimator.INFINITE);
        leftAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                leftMagnifier.setTranslationY(magnifierBaseY
                        - (Float) animator.getAnimatedValue() + offset);
            }
        });

        // The right magnifier rests until 2.4 s, steps out at 2.4-3.0 s, holds until 3.6 s,
        // returns by 4.2 s, steps out again at 4.2-4.8 s, holds until 5.4 s and returns by 6 s. It
        // is subtracted, so it moves toward the left.
        ValueAnimator rightAnim1 = ValueAnimator.ofFloat(0, 0, 0, 0, dx, dx, 0, dx, dx,
                0, 0);
        rightAnim1.setRepeatCount(ValueAnimator.INFINITE);
        rightAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rightMagnifier.setTranslationX(rightStartX
                        - (Float) animator.getAnimatedValue());
            }
        });

        ValueAnimator rightAnim2 = ValueAnimator.ofFloat(0, 0, 0, 0, dy, dy, 0, dy, dy,
                0, 0);
        rightAnim2.setRepeatCount(ValueAnimator.INFINITE);
        rightAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rightMagnifier.setTranslationY(magnifierBaseY
                        - (Float) animator.getAnimatedValue() + offset);
            }
        });

        // Started together so the two lenses stay in step on the shared 6 s cycle.
        animSet.playTogether(leftAnim1, leftAnim2, rightAnim1, rightAnim2);
        animSet.start();
        layoutAnimator = animSet;

        // Handlers
        TintHelper.setTintedClickListener(buttonView, R.drawable.main_30,
                R.drawable.main_30_tap, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (behaviorListener != null)
                            behaviorListener.onRetry();
                    }
                });

        TintHelper.setTintedClickListener(offlineView, R.drawable.btn_offline_mode,
                R.drawable.btn_offline_mode_tap, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (behaviorListener != null)
                            behaviorListener.onOfflineClick();
                    }
                });
    }

    /**
     * Places a large cog above the logo with three smaller cogs around it, spins them in opposite
     * directions forever, and wires the update button.
     */
    private void showSoftwareUpdate() {
        toggleBackground(true);
        setScanActive(false);
        removeCurrentLayout();

        currentLayout = inflater.inflate(R.layout.detect_layout_software_update, this,
                false);
        addView(currentLayout);
        playIntroAnimation();

        final ImageView spinLarge = (ImageView) currentLayout
                .findViewById(R.id.spin_large);
        final View spinLeft = currentLayout.findViewById(R.id.spin_normal_left);
        final View spinRight = currentLayout.findViewById(R.id.spin_normal_right);
        final View spinSmall = currentLayout.findViewById(R.id.spin_small);
        final ImageView logoView = (ImageView) currentLayout.findViewById(R.id.icon_logo);
        final ImageView tipView = (ImageView) currentLayout.findViewById(R.id.icon_tip);
        final ImageView buttonView = (ImageView) currentLayout
                .findViewById(R.id.icon_button);

        // Integer division happens before the float conversion. With a logo 480 px tall, the
        // offset is -80, the tip lands at 160, and the button's top margin is (int)(-80+288) =
        // 208.
        float offset = -logoView.getDrawable().getIntrinsicHeight() / 6;
        logoView.setTranslationY(offset);
        tipView.setTranslationY(offset + logoView.getDrawable().getIntrinsicHeight() / 2);
        ((RelativeLayout.LayoutParams) buttonView.getLayoutParams()).topMargin = (int) (offset + 3 * logoView
                .getDrawable().getIntrinsicHeight() / 5);

        // The large cog sits one logo height above the logo; the small cogs are placed by fixed
        // fractions of the large cog's size.
        spinLarge.setTranslationY(-logoView.getDrawable().getIntrinsicHeight() + offset);
        spinLeft.setTranslationX(-spinLarge.getDrawable().getIntrinsicWidth() * 11 / 16);
        spinLeft.setTranslationY(-logoView.getDrawable().getIntrinsicHeight()
                + spinLarge.getDrawable().getIntrinsicHeight() * 9 / 16 + offset);
        spinRight.setTranslationX(spinLarge.getDrawable().getIntrinsicWidth() * 43 / 64);
        spinRight.setTranslationY(-logoView.getDrawable().getIntrinsicHeight()
                + spinLarge.getDrawable().getIntrinsicHeight() * 35 / 64 + offset);
        spinSmall.setTranslationY(-logoView.getDrawable().getIntrinsicHeight()
                + spinLarge.getDrawable().getIntrinsicHeight() * 11 / 16 + offset);

        // Both spins last 6 s per turn with linear interpolation and repeat forever.
        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(6 * 1000);

        ValueAnimator largeCogAnim = ValueAnimator.ofFloat(0, 360);
        largeCogAnim.setRepeatCount(ValueAnimator.INFINITE);
        largeCogAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                spinLarge.setRotation((Float) animator.getAnimatedValue());
            }
        });

        // One animator drives all three small cogs, so they turn together counter-clockwise while
        // the large cog turns clockwise.
        ValueAnimator smallCogsAnim = ValueAnimator.ofFloat(0, -360);
        smallCogsAnim.setRepeatCount(ValueAnimator.INFINITE);
        smallCogsAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                spinLeft.setRotation((Float) animator.getAnimatedValue());
                spinRight.setRotation((Float) animator.getAnimatedValue());
                spinSmall.setRotation((Float) animator.getAnimatedValue());
            }
        });

        animSet.playTogether(largeCogAnim, smallCogsAnim);
        animSet.start();
        layoutAnimator = animSet;

        // Click handler
        TintHelper.setClickListenerWithTint(buttonView, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (behaviorListener != null)
                    behaviorListener.onUpdateClick();
            }
        });
    }

    /**
     * Unlike the other states, this plays no intro and starts no layout animator. The background
     * is removed before the layout is added, so the addView override does not raise it above the
     * controls.
     */
    private void showScannerControl() {
        toggleBackground(false);
        removeCurrentLayout();

        currentLayout = inflater.inflate(R.layout.detect_layout_scanner_control, this,
                false);
        addView(currentLayout);

        ImageView settingView = (ImageView) currentLayout.findViewById(R.id.button_setting);
        final ImageView flashView = (ImageView) currentLayout
                .findViewById(R.id.button_flash);
        ImageView recordsView = (ImageView) currentLayout
                .findViewById(R.id.button_records);
        final ImageView scanModeView = (ImageView) currentLayout
                .findViewById(R.id.button_scan_mode);
        // Only the scan-once icon is set here; otherwise the inflated layout's own image is kept.
        if (scanOnce) {
            scanModeView.setImageResource(R.drawable.btn_scanonce);
        }

        // Reassigned on every rebuild, so these fields always point at views of the newest
        // scanner-control layout.
        backButton = currentLayout.findViewById(R.id.button_back);
        signalIcon = (ImageView) currentLayout.findViewById(R.id.img_signal);
        tipText = (TextView) currentLayout.findViewById(R.id.tiptext);

        // Set initial positions.
        settingView.setTranslationX(-settingView.getDrawable().getIntrinsicWidth() / 2);
        // The four buttons are pushed half their drawable size toward the corners: settings
        // up-left, records down-left, flash up-right, scan mode down-right.
        settingView.setTranslationY(-settingView.getDrawable().getIntrinsicHeight() / 2);

        recordsView.setTranslationX(-recordsView.getDrawable().getIntrinsicWidth() / 2);
        recordsView.setTranslationY(recordsView.getDrawable().getIntrinsicHeight() / 2);

        flashView.setTranslationX(flashView.getDrawable().getIntrinsicWidth() / 2);
        flashView.setTranslationY(-flashView.getDrawable().getIntrinsicHeight() / 2);

        scanModeView.setTranslationX(scanModeView.getDrawable().getIntrinsicWidth() / 2);
        scanModeView.setTranslationY(scanModeView.getDrawable().getIntrinsicHeight() / 2);

        // Tip text height is a quarter of the records icon height.
        tipText.setHeight(recordsView.getDrawable().getIntrinsicHeight() / 4);

        // Handlers
        TintHelper.setClickListenerWithTint(settingView, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (behaviorListener != null)
                    behaviorListener.onSettingsClick(view);
            }
        });

        // With a flash icon 200 px wide and a signal icon 60 px wide, the shift is |100-60|/2 = 20
        // px to the right for the back button; the signal icon gets -20.
        backButton
                .setTranslationX(Math.abs(flashView.getDrawable().getIntrinsicWidth() / 2
                        - signalIcon.getDrawable().getIntrinsicWidth()) / 2);
        backButton.setTranslationY(settingView.getDrawable().getIntrinsicHeight() / 2
                + signalIcon.getDrawable().getIntrinsicHeight());

        signalIcon
                .setTranslationX(-Math.abs(flashView.getDrawable().getIntrinsicWidth() / 2
                        - signalIcon.getDrawable().getIntrinsicWidth()) / 2);
        // With flash, the signal icon sits below the flash offset and flash taps are forwarded.
        // Without flash, the icon's Y reuses the width-derived value, and the flash button is
        // removed from layout with no listener set.
        if (supportedFlash) {
            signalIcon.setTranslationY(flashView.getDrawable().getIntrinsicHeight() / 2
                    + signalIcon.getDrawable().getIntrinsicHeight());

            TintHelper.setClickListenerWithTint(flashView, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (behaviorListener != null)
                        behaviorListener.onFlashClick(view);
                }
            });
        } else {
            signalIcon.setTranslationY(Math.abs(flashView.getDrawable().getIntrinsicWidth()
                    / 2 - signalIcon.getDrawable().getIntrinsicWidth()) / 2);
            flashView.setVisibility(View.GONE);
        }

        TintHelper.setClickListenerWithTint(backButton, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (behaviorListener != null) {
                    behaviorListener.onBackClick();
                }
            }
        });

        TintHelper.setClickListenerWithTint(recordsView, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (behaviorListener != null)
                    behaviorListener.onRecordsClick(view);
            }
        });

        TintHelper.setClickListenerWithTint(scanModeView, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped before the icon swap and the callback, so the listener receives the new
                // mode.
                scanOnce = !scanOnce;
                if (scanOnce) {
                    // Once
                    scanModeView.setImageResource(R.drawable.btn_scanonce);
                } else {
                    // Infinity
                    scanModeView.setImageResource(R.drawable.btn_scaninfinity);
                }

                if (behaviorListener != null)
                    behaviorListener.onScanModeChanged(scanOnce);
            }
        });

        // Done last so the crosshair is attached and raised above the layout just added.
        setScanActive(true);
    }

    /**
     * Runs only once per view, on whichever of the four non-scanner states is shown first; later
     * calls return at once. Each frame reads the currentLayout field, so a layout swapped in
     * mid-animation is the one that moves. Example with a 1920 px tall screen: it rises from 1920
     * to -213 over 750 ms, then drops from -213 to 0 over 750 ms.
     */
    private void playIntroAnimation() {
        if (!introPending)
            return;

        introPending = false;

        AnimatorSet animSet = new AnimatorSet();

        // Overlay lift up.
        ValueAnimator translateUp = ValueAnimator.ofFloat(screenSize[1],
                -screenSize[1] / 9);
        translateUp.setDuration(750);
        translateUp.setInterpolator(new DecelerateInterpolator());
        translateUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentLayout.setTranslationY((Float) animation.getAnimatedValue());
            }
        });

        // Overlay bounce down.
        ValueAnimator bounceDown = ValueAnimator.ofFloat(-screenSize[1] / 9, 0);
        bounceDown.setDuration(750);
        bounceDown.setInterpolator(new DecelerateInterpolator());
        bounceDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentLayout.setTranslationY((Float) animation.getAnimatedValue());
            }
        });

        animSet.playSequentially(translateUp, bounceDown);
        animSet.start();
    }

    /**
     * Works on the absolute value, so -65 and 65 both pick signal_02. The bands are below 60,
     * 60-69, 70-79, 80-89, and 90 or more.
     */
    public void setSignalLevel(int dBm) {
        if (Math.abs(dBm) < 60) {
            signalIcon.setImageResource(R.drawable.signal_01);
        } else if (Math.abs(dBm) < 70) {
            signalIcon.setImageResource(R.drawable.signal_02);
        } else if (Math.abs(dBm) < 80) {
            signalIcon.setImageResource(R.drawable.signal_03);
        } else if (Math.abs(dBm) < 90) {
            signalIcon.setImageResource(R.drawable.signal_04);
        } else {
            signalIcon.setImageResource(R.drawable.signal_05);
        }
    }

    public void setScanArea(Rect area) {
        // Passes the rectangle straight to the overlay.
        overlay.setHighlight(area);
    }

    /**
     * Does nothing until the scanner-control layout has set tipText.
     */
    public void setTipText(String msg, int color) {
        if (tipText == null)
            return;

        tipText.setText(msg);
        tipText.setTextColor(color);
    }

    /**
     * Each enum value is routed to its own show method; a null state throws NullPointerException
     * from the switch.
     */
    public void showState(DetectState state) {
        switch (state) {
            case SHOW_BLUETOOTH_ENABLED:
                showBluetoothEnabled();
                break;

            case SHOW_CAMERA_PERMISSION_GRANTED:
                showCameraPermission();
                break;

            case SHOW_FINDING_DEVICE:
                showFindingDevice();
                break;

            case SHOW_SCANNER_CONTROL:
                showScannerControl();
                break;

            case SHOW_SOFTWARE_UPDATE:
                showSoftwareUpdate();
                break;
        }
    }

    /**
     * Shows and starts the scan view, or stops and removes it.
     */
    public void setScanActive(boolean active) {
        // bringToFront runs even when already attached, so the crosshair stays above a layout
        // added after it. stop is called even when detached.
        if (active) {
            if (scanView.getParent() == null) {
                addView(scanView);
            }
            scanView.bringToFront();
            scanView.start();
        } else {
            scanView.stop();
            if (scanView.getParent() != null) {
                removeView(scanView);
            }
        }
    }

    public boolean isScanOnce() {
        return scanOnce;
    }

    @Override
    public void addView(View child) {
        // Only this single-argument overload re-raises the background; the background itself is
        // added through the two-argument form in toggleBackground.
        super.addView(child);
        if (backgroundImage.getParent() != null) {
            backgroundImage.bringToFront();
        }
    }

    public void setSignalVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the icon gives up its layout space.
        signalIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isWeakSignalVisible() {
        return weakSignalVisible;
    }

    /**
     * Also used by each show method before it inflates a new layout; the fields keep their old
     * references afterwards.
     */
    public void removeCurrentLayout() {
        if (currentLayout != null) {
            removeView(currentLayout);
        }
        if (layoutAnimator != null) {
            layoutAnimator.cancel();
        }
    }

    public void setBackButtonVisible(boolean visible) {
        // Uses GONE, so the button takes no space while hidden.
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void clearScanArea() {
        // Removes the highlight from the overlay.
        overlay.clearHighlight();
    }

    /**
     * Any running alert animation is cancelled first, whether showing or hiding. On a 1080x1920
     * screen with an 800x600 background, the background is shifted by (140, 660). The arrow then
     * sits at (540, 860) and the device at (740, 745), since 600/7 gives 85.
     */
    public void setWeakSignalVisible(boolean visible) {
        if (weakSignalAnimator != null) {
            weakSignalAnimator.cancel();
        }
        if (visible) {
            weakSignalVisible = true;

            weakSignalView.setVisibility(View.VISIBLE);
            // Raised so the alert covers the crosshair and the state layout.
            weakSignalView.bringToFront();

            final ImageView bgView = (ImageView) weakSignalView.findViewById(R.id.no_signal_bg);
            final ImageView arrowView = (ImageView) weakSignalView.findViewById(R.id.no_signal_arrow);
            final ImageView deviceView = (ImageView) weakSignalView.findViewById(R.id.no_signal_device);

            float dx = (screenSize[0] - bgView.getDrawable().getIntrinsicWidth()) / 2;
            float dy = (screenSize[1] - bgView.getDrawable().getIntrinsicHeight()) / 2;
            bgView.setTranslationX(dx);
            bgView.setTranslationY(dy);

            float arrowX = dx + bgView.getDrawable().getIntrinsicWidth() / 2;
            float arrowY = dy + bgView.getDrawable().getIntrinsicHeight() / 3;
            arrowView.setTranslationX(arrowX);
            arrowView.setTranslationY(arrowY);

            float deviceX = dx + bgView.getDrawable().getIntrinsicWidth() * 3 / 4;
            float deviceY = dy + bgView.getDrawable().getIntrinsicHeight() / 7;
            deviceView.setTranslationX(deviceX);
            deviceView.setTranslationY(deviceY);

            AnimatorSet animSet = new AnimatorSet();

            // The arrow swings 20 px either side of its base every second, and the device rocks
            // between -50 and -25 degrees; both reverse and repeat forever.
            ValueAnimator arrowAnim = ValueAnimator.ofFloat(-20, 20);
            arrowAnim.setDuration(1000);
            arrowAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            arrowAnim.setRepeatCount(ValueAnimator.INFINITE);
            arrowAnim.setRepeatMode(ValueAnimator.REVERSE);
            arrowAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    arrowView.setTranslationX(arrowX + (Float) animation.getAnimatedValue());
                }
            });

            ValueAnimator deviceAnim = ValueAnimator.ofFloat(-50, -25);
            deviceAnim.setDuration(1000);
            deviceAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            deviceAnim.setRepeatCount(ValueAnimator.INFINITE);
            deviceAnim.setRepeatMode(ValueAnimator.REVERSE);
            deviceAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    deviceView.setRotation((Float) animation.getAnimatedValue());
                }
            });

            animSet.playTogether(arrowAnim, deviceAnim);
            animSet.start();
            weakSignalAnimator = animSet;
        } else {
            weakSignalVisible = false;
            // Hiding uses GONE, while the constructor starts the alert INVISIBLE.
            weakSignalView.setVisibility(View.GONE);
        }

        // Enable/disable scan animation.
        setScanActive(!visible);
    }

    /**
     * Starts the crosshair without attaching or raising it, unlike setScanActive(true).
     */
    public void startScanning() {
        if (scanView != null) {
            scanView.start();
        }
    }

    /**
     * Stops the crosshair but leaves it attached, unlike setScanActive(false).
     */
    public void stopScanning() {
        if (scanView != null) {
            scanView.stop();
        }
    }

    /**
     * Registers the callback target; passing null silences all forwarded taps.
     */
    public void setOnBehavior(BehaviorListener behaviorCallback) {
        this.behaviorListener = behaviorCallback;
    }

    public void setSupportedFlash(boolean supportedFlash) {
        this.supportedFlash = supportedFlash;
    }
}
