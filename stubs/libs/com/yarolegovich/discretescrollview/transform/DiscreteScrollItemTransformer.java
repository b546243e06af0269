// Stand-in for yarolegovich's DiscreteScrollView: no registry here serves it.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /** position: 0 at the centre, -1 / 1 one item width to the left / right (clamped). */
    void transformItem(View item, float position);
}
