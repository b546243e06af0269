/*
 * Shows a colored panel whose title row toggles a description open and closed when tapped. init
 * inflates the layout and applies the RED scheme. setTitle and setDescription fill the text, and
 * the arrow on the right of the title shows the state: none when the description is empty, down
 * when collapsed, up when expanded. The nested Color enum supplies the text and background colors
 * and the drawable ids for each scheme. reset returns the panel to its collapsed look.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.StringUtils;
import com.torsatia.android.findsterduo.utils.ViewAnimationUtils;

/**
 * A {@link android.widget.LinearLayout} responsible of showing an expandable layout with icon,
 * title and description
 */
public class ExpandLayout extends LinearLayout implements View.OnClickListener {

    private LinearLayout mMainLayout;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    /**
     * Scheme used for every color and drawable below. init sets it to RED, and nothing in this
     * class changes it afterwards.
     */
    private Color mColor;

    public ExpandLayout(Context context) {
        super(context);
        init(context);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.expand_layout, this);
        mMainLayout = findViewById(R.id.expand_layout);
        mMainLayout.setOnClickListener(this);
        mTitleTextView = findViewById(R.id.expand_layout_title);
        mDescriptionTextView = findViewById(R.id.expand_layout_description);

        // The background and both texts take their colors from the same scheme, so choosing
        // another constant here changes all of them together.
        mColor = Color.RED;
        mMainLayout.setBackgroundColor(mColor.background());
        mTitleTextView.setTextColor(mColor.textColor());
        mDescriptionTextView.setTextColor(mColor.textColor());
    }

    @Override
    public void onClick(View v) {
        // Only taps on the main layout toggle. Whether the description is currently visible
        // decides if this tap collapses or expands it.
        if (v == mMainLayout) {
            if (mDescriptionTextView.getVisibility() == View.VISIBLE) {
                ViewAnimationUtils.collapse(mDescriptionTextView);
                // Drawable slots are left, top, right, bottom, and 0 leaves a slot empty, so the
                // icon sits on the left and the arrow on the right.
                mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                        mColor.icon(), 0, mColor.arrowDown(), 0);
            } else {
                // An empty description is never expanded, so tapping a panel without description
                // text does nothing.
                if (!TextUtils.isEmpty(mDescriptionTextView.getText())) {
                    ViewAnimationUtils.expand(mDescriptionTextView);
                    mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                            mColor.icon(), 0, mColor.arrowUp(), 0);
                }
            }
        }
    }

    public void setTitle(String value) {
        // A null or empty title leaves the previous title in place. Other values are passed
        // through StringUtils.fromHtml before display.
        if (TextUtils.isEmpty(value))
            return;

        if (mTitleTextView != null)
            mTitleTextView.setText(StringUtils.fromHtml(value));
    }

    /**
     * Unlike setTitle, a null or empty value is stored and clears the description. The arrow is
     * then dropped so the row no longer looks expandable. The description's visibility is not
     * changed here.
     */
    public void setDescription(@Nullable String value) {
        if (mDescriptionTextView != null)
            mDescriptionTextView.setText(value);

        if (TextUtils.isEmpty(value))
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(mColor.icon(), 0, 0, 0);
        else
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(mColor.icon(), 0, mColor.arrowDown(), 0);
    }

    /**
     * Hides the description with GONE directly, without the collapse animation. The down arrow is
     * restored even when the description is empty.
     */
    public void reset() {
        if (mTitleTextView != null)
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(mColor.icon(), 0, mColor.arrowDown(), 0);

        if (mDescriptionTextView != null)
            mDescriptionTextView.setVisibility(View.GONE);
    }

    /**
     * Each constant overrides all five methods, so adding a scheme means supplying a text color, a
     * background color, both arrow drawables and the left icon.
     */
    public enum Color {
        RED {
            @Override
            int textColor() {
                return ColorUtils.colorToInt("#E12323");
            }

            @Override
            int background() {
                return ColorUtils.colorToInt("#FEE5E5");
            }

            @Override
            int arrowDown() {
                return R.drawable.ic_arrow_down_red;
            }

            @Override
            int arrowUp() {
                return R.drawable.ic_arrow_up_red;
            }

            @Override
            int icon() {
                return R.drawable.ic_warning;
            }
        }, YELLOW {
            @Override
            int textColor() {
                return ColorUtils.colorToInt("#F9A346");
            }

            @Override
            int background() {
                return ColorUtils.colorToInt("#FDE4A5");
            }

            @Override
            int arrowDown() {
                return R.drawable.ic_arrow_down_yellow;
            }

            @Override
            int arrowUp() {
                return R.drawable.ic_arrow_up_yellow;
            }

            @Override
            int icon() {
                return R.drawable.ic_warning_yellow;
            }
        };

        abstract int textColor();

        abstract int background();

        abstract int arrowDown();

        abstract int arrowUp();

        abstract int icon();
    }

}
