// Stand-in for chauthai's swipe-reveal-layout: no registry here serves it.
package com.chauthai.swipereveallayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps each row id's open and locked state across rebinds of recycled layouts. */
public class ViewBinderHelper {
    private final Map<String, SwipeRevealLayout> mLayouts = new HashMap<>();
    private final Set<String> mOpen = new HashSet<>(), mLocked = new HashSet<>();
    private boolean mOpenOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) { mOpenOnlyOne = openOnlyOne; }

    public void bind(SwipeRevealLayout layout, String id) {
        mLayouts.values().remove(layout);
        mLayouts.put(id, layout);
        layout.mHelper = this;
        layout.mId = id;
        layout.setLockDrag(mLocked.contains(id));
        layout.setOpened(mOpen.contains(id), false);
    }

    public void closeLayout(String id) {
        mOpen.remove(id);
        SwipeRevealLayout layout = mLayouts.get(id);
        if (layout != null) layout.close(true);
    }

    public void lockSwipe(String... ids) {
        for (String id : ids) {
            mLocked.add(id);
            SwipeRevealLayout layout = mLayouts.get(id);
            if (layout != null) layout.setLockDrag(true);
        }
    }

    void onOpenChanged(String id, boolean open) {
        if (!open) {
            mOpen.remove(id);
            return;
        }
        if (mOpenOnlyOne) for (String other : new ArrayList<>(mOpen)) closeLayout(other);
        mOpen.add(id);
    }
}
