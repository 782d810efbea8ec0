/*
 * Enables or disables every leaf view under a root and dims the disabled ones, optionally skipping
 * given views or view classes.
 */
package app.bluetooth;

import android.view.View;
import android.view.ViewGroup;

public class ViewEnabler {
    /**
     * Alpha that setEnabledRecursive gives to disabled views; enabled views always get alpha 1.
     */
    private static float DISABLED_ALPHA = 0.7f;

    public static void setEnabledRecursive(View view, boolean enabled) {
        setEnabledWithAlpha(view, enabled, DISABLED_ALPHA);
    }

    public static void setEnabledWithAlpha(View view, boolean enabled, float alphaDisabled) {
        applyEnabledState(view, enabled, alphaDisabled, null, null);
    }

    /**
     * Excluded views are matched by identity, and excluded classes only by exact class, so
     * subclasses are not excluded. Excluding a ViewGroup skips its whole subtree. ViewGroups
     * themselves are never enabled, disabled or faded; only the leaves are.
     */
    public static void applyEnabledState(View view, boolean enabled, float alphaDisabled,
            View[] excludeViews, Class[] excludeClasses) {
        boolean applyForbidden = false;

        if (excludeViews != null && excludeViews.length > 0) {
            for (View exc : excludeViews) {
                if (exc == view) {
                    applyForbidden = true;
                    break;
                }
            }
        }

        if (excludeClasses != null && excludeClasses.length > 0 && !applyForbidden) {
            for (Class exc : excludeClasses) {
                if (exc == view.getClass()) {
                    applyForbidden = true;
                    break;
                }
            }
        }

        if (applyForbidden) return;

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                applyEnabledState(child, enabled, alphaDisabled, excludeViews, excludeClasses);
            }
        } else {
            view.setEnabled(enabled);
            if (enabled) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(alphaDisabled);
            }
        }
    }
}
