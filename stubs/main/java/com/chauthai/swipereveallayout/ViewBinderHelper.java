// Stand-in for the SwipeRevealLayout library's ViewBinderHelper: keeps each bound id's open state
// across rebinds of recycled rows and, when asked, keeps only one row open.
package com.chauthai.swipereveallayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<String, Boolean>();
    private final Map<SwipeRevealLayout, String> boundIds = new HashMap<SwipeRevealLayout, String>();
    private boolean openOnlyOne;

    private final SwipeRevealLayout.StateHook hook = new SwipeRevealLayout.StateHook() {
        @Override
        public void onStateChanged(SwipeRevealLayout layout, boolean opened) {
            if (opened && openOnlyOne) {
                openStates.clear();
                for (SwipeRevealLayout other : new ArrayList<SwipeRevealLayout>(boundIds.keySet())) {
                    if (other != layout) {
                        other.setOpened(false, true, true);
                    }
                }
            }
            openStates.put(boundIds.get(layout), opened);
        }
    };

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /** Ties the layout to id and shows that id's open state at once. */
    public void bind(SwipeRevealLayout layout, String id) {
        boundIds.put(layout, id);
        layout.stateHook = hook;
        layout.setOpened(Boolean.TRUE.equals(openStates.get(id)), false, false);
    }
}
