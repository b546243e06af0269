/*
 * Lifecycle contract for components that are set up with a Context and can later be cleared.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

public interface Manager {
    void init(Context context);

    void clear();
}
