// Stand-in for polyak's IconSwitch: no registry here serves it; the app only shows and hides it.
package com.polyak.iconswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class IconSwitch extends FrameLayout {
    public IconSwitch(Context context, AttributeSet attrs) { super(context, attrs); }
}
