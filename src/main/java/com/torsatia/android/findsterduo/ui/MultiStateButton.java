/*
 * A button that slides between a start view, a progress view with a message, and a done view
 * showing success or error text. It inflates its layout into itself, reads the title, title color
 * and width from XML attributes, and applies the title and color to the child text views once
 * attached. Each public method sets text and then calls setCurrentState, which picks slide
 * animations for the target state and advances one child.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.animation.ResizeWidthAnimation;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;

public class MultiStateButton extends ViewAnimator {

    /**
     * These values are compared with currentState; the shown child changes only through showNext,
     * not by these numbers.
     */
    public static final int STATE_START = 0;
    public static final int STATE_PROCESSING = 1;
    public static final int STATE_DONE = 2;
    private String mTitle;
    private int mTitleColor;
    private int width;
    private int resized_width;
    private int currentState;

    public MultiStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.bt_multistate, this, true);

        // Attributes are read by raw index into the styleable array: 1 is the title, 0 the title
        // color (0 if unset), 2 the width dimension. The array is recycled even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiStateButton, 0, 0);
        try {
            mTitle = a.getString(1);
            mTitleColor = a.getColor(0, 0 );
            width = (int) a.getDimension(2, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Matches the state to the shown child each time the view is attached, so that showNext
        // stays in step with the children.
        currentState = getDisplayedChild();
        ((TextView) findViewById(R.id.bt_action_confirm)).setText(mTitle);
        ((TextView) findViewById(R.id.bt_action_confirm)).setTextColor(mTitleColor);
        ((TextView) findViewById(R.id.bt_progress_message)).setTextColor(mTitleColor);
        ((TextView) findViewById(R.id.bt_action_done)).setTextColor(mTitleColor);
        resized_width = (int) Tools.convertDpToPixel(45);
    }

    public void initialize() {
        setCurrentState(STATE_START);
    }



    public void startProcessing(String message) {
        ((TextView) findViewById(R.id.bt_progress_message)).setText(message);
        setCurrentState(STATE_PROCESSING);
    }

    public void setSuccess() {
        ((TextView) findViewById(R.id.bt_action_done)).setText(ResourceUtils.getString(R.string.button_done));
        setCurrentState(STATE_DONE);
    }

    /**
     * When the button is already done, for example after setSuccess, the early return in
     * setCurrentState means only the text changes, with no animation.
     */
    public void setError() {
        ((TextView) findViewById(R.id.bt_action_done)).setText(ResourceUtils.getString(R.string.button_error));
        setCurrentState(STATE_DONE);
    }

    private void setCurrentState(int newState) {
        if(newState == currentState) {
            //already in this state
            return;
        }
        currentState = newState;
        if (currentState == STATE_DONE) {
            this.setInAnimation(getContext(), R.anim.bt_slide_in_done);
            this.setOutAnimation(getContext(), R.anim.bt_slide_out);
        } else if (currentState == STATE_START) {
            // Re-enables taps; the processing state disables them so the button cannot be pressed
            // again while work is running.
            this.setEnabled(true);
            this.setInAnimation(getContext(), R.anim.bt_slide_in);
            this.setOutAnimation(getContext(), R.anim.bt_slide_out_done);

            setInAnimation(getContext(), R.anim.bt_slide_in);
            setOutAnimation(getContext(), R.anim.bt_slide_out_done);

        } else if (currentState == STATE_PROCESSING) {
            this.setEnabled(false);
            this.setInAnimation(getContext(), R.anim.bt_slide_in_done);
            this.setOutAnimation(getContext(), R.anim.bt_slide_out);
        }

        // Always moves one child forward, wrapping after the last, whatever newState is. The
        // display matches the state only when calls go start, processing, done, start in that
        // order.
        this.showNext();
    }

    private void collapseView() {
        ResizeWidthAnimation anim = new ResizeWidthAnimation(this, resized_width);
        anim.setDuration(250);
        this.startAnimation(anim);
    }

    private void expandView() {
        ResizeWidthAnimation anim = new ResizeWidthAnimation(this, width);
        anim.setDuration(250);
        this.startAnimation(anim);
    }
}
