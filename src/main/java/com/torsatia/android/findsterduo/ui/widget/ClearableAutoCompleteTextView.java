/*
 * Autocomplete search field that swaps a leading search icon for a trailing clear icon. Icons are
 * set in three places that must agree: at init from the current text, on every text change, and on
 * focus change. The touch listener reads which compound drawable slot is filled to decide whether
 * a tap on the right edge clears the text. Losing focus, from the back key or hideKeyboard,
 * restores the search icon and a transparent background.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Loaded once in init and reused for every icon swap; both stay null in the layout editor
     * because init returns before loading them.
     */
    public Drawable imgLupaButton;
    public Drawable imgClearButton;

    public ClearableAutoCompleteTextView(final Context context) {
        super(context);
        init(context);
    }

    public ClearableAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ClearableAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(final Context context) {
        // The layout preview gets no icons and no listeners.
        if (isInEditMode()) {
            return;
        }

        imgLupaButton = ResourceUtils.getDrawable(R.drawable.ic_search);
        imgClearButton = ResourceUtils.getDrawable(R.drawable.ic_close);

        // Text already present shows only the clear icon on the right, otherwise only the search
        // icon on the left.
        if (getText().toString().length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(imgLupaButton, null, null, null);
        }

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While typing, no search icon is shown; emptying the text also drops the clear
                // icon, leaving no icon until focus is lost.
                if (s.length() > 0) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });

        final ClearableAutoCompleteTextView view = this;

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on the clear icon at the right edge empties the field
                    if (view.getCompoundDrawables()[2] != null) {
                        // Slot 2 is the right-hand drawable. The hit zone is the icon's intrinsic
                        // width inside the right padding: width 400, right padding 16 and a
                        // 48-pixel icon give taps with x above 336. Clearing fires the text
                        // watcher, which removes the clear icon.
                        if (event.getX() > view.getWidth() - view.getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                            view.setText("");
                        }
                    }

                    if (view.getCompoundDrawables()[0] != null) {
                        if (event.getX() < view.getPaddingLeft() + imgLupaButton.getIntrinsicWidth()) {

                        }
                    }
                }

                // Returning false lets the normal touch handling, such as focus and cursor
                // placement, still run.
                return false;
            }
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (getText().toString().length() > 0) {
                        setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
                } else {
                    // Unfocused, only the search icon shows, even when text remains.
                    setCompoundDrawablesWithIntrinsicBounds(imgLupaButton, null, null, null);
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                }
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Clearing focus restores the search icon; returning false leaves the back key unconsumed
        // so the input method still handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.clearFocus();
            return false;
        } else {
            // Other keys go to the superclass onKeyPreIme.
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public void hideKeyboard() {
        // Clearing focus after hiding the keyboard lets the focus listener reset icons and
        // background.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        this.clearFocus();
    }
}
