/*
 * Builds and shows a set of settings pages in one reusable Dialog and stores each choice in the
 * activity's private SharedPreferences. Each show method inflates its own layout, shows it through
 * showDialog, fills the widgets from stored values, and then installs a dismiss listener that
 * writes the widget state back. Settings are therefore saved only when the dialog closes, not on
 * each change. The read methods expose stored values to callers, and the constructor seeds
 * defaults once, guarded by the "default" flag. Because dialog and dialogView are single fields,
 * only one page is live at a time, and showing another replaces both its content and its dismiss
 * listener.
 */
package tw.com.teltenix.info.tideqlink.ble;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.TintHelper;
import app.bluetooth.ViewEnabler;
import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.activity.Navigation;
import tw.com.teltenix.info.tideqlink.view.CodeFormat;
import tw.com.teltenix.info.tideqlink.view.Seeker;
import tw.com.teltenix.info.tideqlink.view.ValueBar;

public class SettingsDialog {

    private final String title = "Settings";
    private Activity activity;
    /**
     * Created once in the constructor and reused by every page; each show method replaces its
     * content view and its dismiss listener.
     */
    private Dialog dialog;
    /**
     * Holds the layout of the page being shown; the widget lookups and listeners of that page all
     * refer to it.
     */
    private View dialogView;
    private SharedPreferences preferences;

    public SettingsDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Activity.getPreferences returns a file private to this activity class, so these settings
        // are kept apart from other activities.
        preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
        // An absent flag reads as false, so on the first run the file is cleared and seeded; after
        // that the flag keeps stored values from being reset.
        if (!preferences.getBoolean("default", false)) {
            resetPreferences();
        }
    }

    /**
     * Removes every key and then writes only the flag and ActionAfterScan 3, which selects the
     * fourth action button (index 3 in showActionAfterScanDialog). Every other setting falls back
     * to the default given where it is read, for example limitDataLengthMax 255, or all formats
     * when scannerFormatIds is absent.
     */
    private void resetPreferences() {
        preferences.edit()
                .clear()
                .putBoolean("default", true)
                .putInt("ActionAfterScan", 3)
                .apply();
    }

    private void showDialog() {
        dialog.setContentView(dialogView);
        // Shown while not focusable so the activity's system UI visibility can be copied before focus is taken.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView()
                .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * A missing key reads as 0, so callers cannot tell an absent setting from a stored zero.
     */
    public int readInt(String name) {
        return preferences.getInt(name, 0);
    }

    public void showCaseCapsDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_case_caps, null);
        showDialog();
        // The stored value is the position of a radio button inside the group; the default 0
        // checks the first child.
        final int ix = preferences.getInt("caseCaps", 0);
        final RadioGroup selections = (RadioGroup) dialogView.findViewById(R.id.selections);
        ((RadioButton) selections.getChildAt(ix)).setChecked(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                // Saves the position of the first checked child; if no child is checked, nothing
                // is written and the old value remains.
                for (int i = 0; i < selections.getChildCount(); i++) {
                    if (((RadioButton) selections.getChildAt(i)).isChecked()) {
                        preferences.edit().putInt("caseCaps", i).apply();
                        break;
                    }
                }
            }
        });
    }

    public void setFormatterEnabled(boolean enabled) {
        // Unlike the dialog pages, this writes at once rather than on dismiss.
        preferences.edit().putBoolean("enabledTideQFormatter", enabled).apply();
    }

    public String readString(String name) {
        // Returns null for an absent key; for scannerFormatIds null means never saved, while an
        // empty string means no format is selected.
        return preferences.getString(name, null);
    }

    public void showRepeatTimesDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_repeat_times, null);
        showDialog();
        final int repeatTimes = preferences.getInt("repeatTimes", 0);
        final Seeker seeker = (Seeker) dialogView.findViewById(R.id.seeker_times);

        // Starts the seeker at the stored count (0 when unset); whatever it shows at dismiss is
        // stored back.
        seeker.setSelection(repeatTimes);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                preferences.edit().putInt("repeatTimes", seeker.getSelection()).apply();
            }
        });
    }

    public void showActionAfterScanDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_action_after_scan, null);
        showDialog();
        final int actionAfterScan = preferences.getInt("ActionAfterScan", 0);
        // The list order defines the stored number: none 0, space 1, tab 2, enter 3. The reset
        // default 3 therefore selects the enter button.
        final ArrayList<RadioButton> buttons = new ArrayList<>(4);

        buttons.add((RadioButton) dialogView.findViewById(R.id.button_none));
        buttons.add((RadioButton) dialogView.findViewById(R.id.button_space));
        buttons.add((RadioButton) dialogView.findViewById(R.id.button_tab));
        buttons.add((RadioButton) dialogView.findViewById(R.id.button_enter));

        // Single selection is kept by hand. Checking a button unchecks every button and then
        // re-checks the one clicked, because the loop also unchecks it. Unchecking calls this
        // listener with false, which does nothing.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (RadioButton rb : buttons) {
                        rb.setChecked(false);
                    }
                    buttonView.setChecked(true);
                }
            }
        };

        for (RadioButton rb : buttons) {
            rb.setOnCheckedChangeListener(listener);
        }

        // The stored index picks the starting button, and the listener above clears the others.
        buttons.get(actionAfterScan).setChecked(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                // The loop does not break, but with single selection only one button is checked,
                // so one index is written.
                for (int i = 0; i < buttons.size(); i++) {
                    RadioButton rb = buttons.get(i);
                    if (rb.isChecked()) {
                        preferences.edit().putInt("ActionAfterScan", i).apply();
                    }
                }
            }
        });
    }

    /**
     * Returns false for an absent key.
     */
    public boolean readBoolean(String name) {
        return preferences.getBoolean(name, false);
    }

    public void showLimitDataLengthDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_limit_data_length, null);
        showDialog();

        // Defaults when unset: unlimited, with a range of 0 to 255.
        final boolean isLimit = preferences.getBoolean("limitDataLength", false);
        final int valueMax = preferences.getInt("limitDataLengthMax", 255);
        final int valueMin = preferences.getInt("limitDataLengthMin", 0);
        final RadioButton unLimitedButton = (RadioButton) dialogView.findViewById(R.id.button_unlimited);
        final RadioButton limitedButton = (RadioButton) dialogView.findViewById(R.id.button_limited);
        final View layoutLimitController = dialogView.findViewById(R.id.layout_limit_controller);

        // The controls follow limitedButton's state. They are enabled with no tint while it is
        // checked, and disabled with a translucent overlay colour otherwise.
        limitedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewEnabler.setEnabledRecursive(layoutLimitController, isChecked);
                layoutLimitController.setBackgroundColor(isChecked ? Color.TRANSPARENT : Color.parseColor("#55E2E6FF"));
            }
        });

        // The unlimited branch disables and tints the controls directly, because checking
        // unLimitedButton leaves limitedButton unchecked, as it already was, so its listener does
        // not run.
        if (!isLimit) {
            unLimitedButton.setChecked(true);
            ViewEnabler.setEnabledRecursive(layoutLimitController, false);
            layoutLimitController.setBackgroundColor(Color.parseColor("#55E2E6FF"));
        } else {
            limitedButton.setChecked(true);
            layoutLimitController.setBackgroundColor(Color.TRANSPARENT);
        }

        final TextView maxValueView = (TextView) dialogView.findViewById(R.id.value_max);
        final ValueBar maxBar = (ValueBar) dialogView.findViewById(R.id.bar_max);

        final TextView minValueView = (TextView) dialogView.findViewById(R.id.value_min);
        final ValueBar minBar = (ValueBar) dialogView.findViewById(R.id.bar_min);

        maxBar.setValue(valueMax);
        maxValueView.setText(String.valueOf(valueMax));
        // Each move of the max bar becomes the min bar's upper bound. For example, setting max to
        // 100 limits the min bar to 100.
        maxBar.setOnValueChangeListener(new ValueBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                maxValueView.setText(String.valueOf(value));
                minBar.setMaxValue(value);
            }
        });

        // The min bar's bound is set from the stored max before its value, so the stored min is
        // applied within that bound.
        minBar.setMaxValue(valueMax);
        minBar.setValue(valueMin);
        minValueView.setText(String.valueOf(valueMin));
        minBar.setOnValueChangeListener(new ValueBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                minValueView.setText(String.valueOf(value));
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                // The bar values are saved even when unlimited is chosen, so the range is kept if
                // the limit is turned on again later.
                preferences.edit()
                        .putBoolean("limitDataLength", limitedButton.isChecked())
                        .putInt("limitDataLengthMax", maxBar.getValue())
                        .putInt("limitDataLengthMin", minBar.getValue())
                        .apply();
            }
        });
    }

    public void showNotifyDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_notify, null);
        showDialog();

        // Both settings store the position of the checked option, 0 or 1, with 0 as the default.
        final int soundState = preferences.getInt("notifySound", 0);
        final int vibState = preferences.getInt("notifyVibration", 0);
        final RadioGroup soundGroup = (RadioGroup) dialogView.findViewById(R.id.selections_sound);
        final RadioGroup vibGroup = (RadioGroup) dialogView.findViewById(R.id.selections_vib);

        ((RadioButton) soundGroup.getChildAt(soundState)).setChecked(true);
        ((RadioButton) vibGroup.getChildAt(vibState)).setChecked(true);

        // On a device without a vibrator, the second vibration option is forced and the group is
        // disabled at 40% alpha. The dismiss listener then stores 1 for notifyVibration.
        if (!((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator()) {
            ((RadioButton) vibGroup.getChildAt(1)).setChecked(true);
            ViewEnabler.setEnabledWithAlpha(vibGroup, false, 0.4f);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                // Each value becomes 0 when the first option is checked and 1 otherwise, so only
                // two states are ever stored per group.
                preferences.edit()
                        .putInt("notifySound", ((RadioButton) soundGroup.getChildAt(0)).isChecked() ? 0 : 1)
                        .putInt("notifyVibration", ((RadioButton) vibGroup.getChildAt(0)).isChecked() ? 0 : 1)
                        .apply();
            }
        });
    }

    public void showScannerCodeTypeDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_scanner_code_type, null);
        showDialog();

        final List<CodeFormat> formats = new ArrayList<>();
        final String formatString = preferences.getString("scannerFormatIds", null);

        // There are three cases. Null means never saved, so every format starts checked. An empty
        // string means none is checked. Otherwise the comma-separated names are turned back into
        // formats with CodeFormat.forName.
        if (formatString == null) {
            formats.addAll(CodeFormat.ALL);
        } else if (formatString.length() > 0) {
            for (String name : formatString.split(",")) {
                formats.add(CodeFormat.forName(name));
            }
        }

        final FlowLayout codeTypeLayout = (FlowLayout) dialogView.findViewById(R.id.selections_code_type);
        final FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One base spacing value sets the layout. Each box gets ds on the left and top and ds/2 on
        // the right and bottom, and the layout adds ds/2 padding on the top and left.
        final int ds = activity.getResources().getDimensionPixelSize(R.dimen._2sdp);

        params.setMargins(ds, ds, ds / 2, ds / 2);
        codeTypeLayout.setPadding(ds / 2, ds / 2, 0, 0);

        // The four formats skipped here get no checkbox, so they are never written on dismiss.
        // After the first save they drop out of scannerFormatIds, even though the null default had
        // them selected.
        for (CodeFormat format : CodeFormat.ALL) {
            if (format.getId() == CodeFormat.QR_CODE.getId()) continue;
            if (format.getId() == CodeFormat.UPC_EAN_EXTENSION.getId()) continue;
            if (format.getId() == CodeFormat.EAN_13.getId()) continue;
            if (format.getId() == CodeFormat.CODE_128.getId()) continue;

            CheckBox checkBox = new CheckBox(activity);
            checkBox.setLayoutParams(params);
            checkBox.setMinimumWidth(activity.getResources().getDimensionPixelSize(R.dimen._40sdp));
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_checkbox_text));
            checkBox.setBackgroundResource(R.drawable.selector_checkbox);
            checkBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Underscores become spaces only in the label; the tag keeps the object, so saving
            // uses getName() and not the shown text.
            checkBox.setText(format.getName().replace("_", " "));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.text_size_tiny));
            // The tag carries the CodeFormat itself, and the dismiss listener reads it back to
            // build the saved list.
            checkBox.setTag(format);

            // The check depends on the parsed list containing an object equal to this entry of
            // CodeFormat.ALL.
            if (formats.contains(format)) {
                checkBox.setChecked(true);
            }

            codeTypeLayout.addView(checkBox);
        }

        // One listener serves both buttons and tells them apart by view id. It only changes the
        // checkboxes; nothing is saved until dismiss.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button_select_all:
                        for (int i = 0; i < codeTypeLayout.getChildCount(); i++) {
                            ((CheckBox) codeTypeLayout.getChildAt(i)).setChecked(true);
                        }
                        break;

                    case R.id.button_cancel_all:
                        for (int i = 0; i < codeTypeLayout.getChildCount(); i++) {
                            ((CheckBox) codeTypeLayout.getChildAt(i)).setChecked(false);
                        }
                        break;
                }
            }
        };

        TintHelper.setClickListenerWithTint(dialogView.findViewById(R.id.button_select_all), listener);
        TintHelper.setClickListenerWithTint(dialogView.findViewById(R.id.button_cancel_all), listener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // If no box is checked, the builder stays empty and "" is stored. That is read
                // back as "none selected", not as the all-formats default.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < codeTypeLayout.getChildCount(); i++) {
                    CheckBox checkBox = (CheckBox) codeTypeLayout.getChildAt(i);
                    if (checkBox.isChecked()) {
                        // Values are joined with commas and split on commas when read, so a getName()
                        // value containing a comma would not round-trip.
                        if (sb.length() > 0) sb.append(",");
                        sb.append(((CodeFormat) checkBox.getTag()).getName());
                    }
                }
                preferences.edit().putString("scannerFormatIds", sb.toString()).apply();
            }
        });
    }

    /**
     * Confirming resets every setting and then restarts at Navigation, finishing this activity so
     * that screens reopen with the defaults. Cancel only closes this page.
     */
    public void showRestoreDefaultDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_setting_restore_default, null);
        showDialog();

        TintHelper.setClickListenerWithTint(dialogView.findViewById(R.id.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPreferences();
                dialog.dismiss();
                Intent intent = new Intent(activity, Navigation.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        TintHelper.setClickListenerWithTint(dialogView.findViewById(R.id.button_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Clears the listener left by a previously shown page. Otherwise, closing this page would
        // run that listener and write the old page's widget values back after resetPreferences.
        dialog.setOnDismissListener(null);
    }

    /**
     * The listener is detached first, so closing the dialog from code discards the page's edits
     * instead of saving them.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }
}
