/*
 * Layout-based check control pairing an icon and label with an optional comment box shown only
 * while checked. Touches arrive through the control's own OnTouchListener: each finger lift
 * toggles the state, then calls the stored click listener and any outside touch listener.
 * setChecked updates the icon and comment box and notifies every registered change listener, but
 * only when the state actually changes.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.interfaces.RadioCheckable;

import java.util.ArrayList;

public class CustomRadioButton extends RelativeLayout implements RadioCheckable, View.OnTouchListener {

    private boolean mChecked;
    private ImageView mImageView;
    private TextView mTextView;
    private EditText mEditText;
    private View.OnClickListener mOnClickListener;
    private View.OnTouchListener mOnTouchListener;
    /**
     * Read only when the state becomes checked, so changing it while already checked has no effect
     * until the next check.
     */
    private boolean mShowTextBoxWhenChecked;

    /**
     * Field initializers run before any constructor body, so init's setChecked call can iterate
     * this list; it is empty then, so nobody is notified.
     */
    private ArrayList<RadioCheckable.OnCheckedChangeListener> mOnCheckedChangeListeners = new ArrayList<>();

    public CustomRadioButton(final Context context) {
        super(context);
        mShowTextBoxWhenChecked = false;
        this.init(context);
    }

    public CustomRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mShowTextBoxWhenChecked = false;
        this.init(context);
    }

    public CustomRadioButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mShowTextBoxWhenChecked = false;
        this.init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.care_profile_radio_button, this);

        mImageView = (ImageView) this.findViewById(R.id.care_profile_radio_button_image);
        mTextView = (TextView) this.findViewById(R.id.care_profile_radio_button_text_view);
        mEditText = (EditText) this.findViewById(R.id.care_profile_radio_button_edit_text);

        // mChecked starts false, so this call checks the control: ic_check_on is shown and the
        // comment box stays hidden because mShowTextBoxWhenChecked is still false.
        this.setChecked(!this.mChecked);
        // Registered on the superclass because this class's own setOnTouchListener only stores an
        // outside listener.
        super.setOnTouchListener(this);
    }

    @Override
    public void setChecked(final boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            if (mChecked) {
                mImageView.setImageResource(R.drawable.ic_check_on);
                mEditText.setVisibility(mShowTextBoxWhenChecked ? VISIBLE : GONE);
            } else {
                mImageView.setImageResource(R.drawable.ic_check_off);
                mEditText.setVisibility(GONE);
            }
            // Listeners run in registration order; one added twice is called twice.
            for (final OnCheckedChangeListener listener : mOnCheckedChangeListeners) {
                listener.onCheckedChanged(this, mChecked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        this.setChecked(!this.mChecked);
    }

    @Override
    public void addOnCheckChangeListener(RadioCheckable.OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListeners.add(onCheckedChangeListener);
    }

    @Override
    public void removeOnCheckChangeListener(RadioCheckable.OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListeners.remove(onCheckedChangeListener);
    }

    @Override
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        // Stored rather than registered, so clicks come only from onTouch on a finger lift, after
        // the state has toggled.
        this.mOnClickListener = onClickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.toggle();
            if (mOnClickListener != null) {
                this.mOnClickListener.onClick(this);
            }
        }
        if (this.mOnTouchListener != null) {
            this.mOnTouchListener.onTouch(v, event);
        }
        // Returning true consumes every touch event, so the outside listener's result is ignored
        // and default click handling never runs.
        return true;
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener onTouchListener) {
        // Kept for chaining from onTouch instead of replacing the control's own listener.
        this.mOnTouchListener = onTouchListener;
    }

    public View.OnTouchListener getOnTouchListener() {
        return mOnTouchListener;
    }

    public String getComment() {
        return mEditText.getText().toString();
    }

    public void setCommentVisibleWhenEnable(final boolean visibleWhenEnable) {
        this.mShowTextBoxWhenChecked = visibleWhenEnable;
    }

    public boolean isCommentVisibleWhenEnable() {
        return mShowTextBoxWhenChecked;
    }

    public void setComment(final String comment) {
        // Null empties the comment box.
        String value = comment == null ? "" : comment;
        mEditText.setText(value);
    }

    public void setText(final String text, final String hintMessage) {
        // Null arguments leave the current label or hint unchanged.
        if (text != null) {
            mTextView.setText(text);
        }

        if (hintMessage != null) {
            mEditText.setHint(hintMessage);
        }
    }

}
