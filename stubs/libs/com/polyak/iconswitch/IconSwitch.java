// Stand-in for polyak's IconSwitch: no registry here serves it; a click flips LEFT/RIGHT and tells the listener.
package com.polyak.iconswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws no icons or thumb, unlike the library's switch, which shows its left and right icons.
 */
public class IconSwitch extends FrameLayout {
    public enum Checked { LEFT, RIGHT }

    public interface CheckedChangeListener { void onCheckChanged(Checked current); }

    private Checked checked = Checked.LEFT;
    private CheckedChangeListener listener;

    public IconSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            checked = checked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT;
            if (listener != null) listener.onCheckChanged(checked);
        });
    }

    public Checked getChecked() { return checked; }

    public void setCheckedChangeListener(CheckedChangeListener listener) { this.listener = listener; }
}
