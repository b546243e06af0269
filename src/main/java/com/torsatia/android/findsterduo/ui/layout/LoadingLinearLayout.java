/*
 * Switches a panel between three states: loading (a spinner plus a message), hidden, and
 * stopped-with-error (icon, optional title and message, and a retry card). startProgress() and the
 * stop methods toggle the children's visibility and the isInProgress flag. A tap on the retry card
 * calls the current OnRetryClickListener. The retry card's colour comes from the
 * LoadingLinearLayout styleable attribute, falling back to the accent colour.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class LoadingLinearLayout extends LinearLayout implements View.OnClickListener {

    private CardView mButton;
    private ImageView mImage;
    private ProgressBar mProgressBar;
    private TextView mButtonText;
    private TextView mTitle;
    private TextView mMessage;
    private OnRetryClickListener mCallback;
    /**
     * True only between a startProgress() call and the next stopProgress() call of either form.
     */
    private boolean isInProgress;

    public LoadingLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public LoadingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoadingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public LoadingLinearLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.content_loading, this);
        isInProgress = false;
        mImage = (ImageView) findViewById(R.id.content_loading_image);
        mTitle = (TextView) findViewById(R.id.content_loading_title);
        mMessage = (TextView) findViewById(R.id.content_loading_message);
        mProgressBar = (ProgressBar) findViewById(R.id.content_loading_progress);
        mButtonText = (TextView) findViewById(R.id.content_loading_retry_text);
        mButton = (CardView) findViewById(R.id.content_loading_retry);
        mButton.setOnClickListener(this);

        // The accent colour is used unless attrs supplies index 0 of the LoadingLinearLayout
        // styleable. The one-argument constructor passes null, so it always keeps the accent
        // colour. recycle() returns the TypedArray once read.
        int default_color = ResourceUtils.getColor(R.color.colorAccent);
        if (attrs != null) {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingLinearLayout, 0, 0);
            default_color = ta.getColor(0, default_color);
            ta.recycle();
        }

        mButton.setCardBackgroundColor(default_color);
    }

    @Override
    public void onClick(View v) {
        // Only the retry card triggers retry, and only if a listener has been set. The listener
        // persists across later progress and stop calls.
        if (v == mButton) {
            if (mCallback != null) {
                mCallback.retry();
            }
        }
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    public void startProgress() {
        startProgress("Loading");
    }

    /**
     * This hides the image, title and retry card left from an error state, leaving only the
     * message and the spinner visible.
     */
    public void startProgress(String message) {
        super.setVisibility(VISIBLE);
        isInProgress = true;
        mImage.setVisibility(GONE);
        mTitle.setVisibility(GONE);
        mButton.setVisibility(GONE);
        mMessage.setVisibility(VISIBLE);
        mMessage.setText(message);
        mProgressBar.setVisibility(VISIBLE);
    }

    /**
     * The whole panel is hidden. Child visibilities stay as they were until the next start or stop
     * call resets them.
     */
    public void stopProgress() {
        isInProgress = false;
        mProgressBar.setVisibility(GONE);
        super.setVisibility(GONE);
    }

    /**
     * A null title or message hides its view. A null button text becomes "Retry", and a null icon
     * becomes network_error. For example, stopWithError("Offline") shows the message, the
     * network_error image and the retry card, with the title hidden.
     */
    public void stopProgress(String title, String message, @DrawableRes Integer icon, String retryButtonText, OnRetryClickListener retryClickListener) {
        super.setVisibility(VISIBLE);
        isInProgress = false;
        mProgressBar.setVisibility(GONE);
        if (title != null) {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(title);
        } else {
            mTitle.setVisibility(GONE);
        }
        if (message != null) {
            mMessage.setVisibility(VISIBLE);
            mMessage.setText(message);
        } else {
            mMessage.setVisibility(GONE);
        }
        // A null listener keeps the previous one rather than clearing it. To clear it, use
        // setOnRetryClickListener(null).
        if (retryClickListener != null) {
            mCallback = retryClickListener;
        }
        if (retryButtonText != null) {
            mButtonText.setText(retryButtonText);
        } else {
            mButtonText.setText("Retry");
        }
        mImage.setVisibility(VISIBLE);
        mButton.setVisibility(VISIBLE);
        // The icon is unboxed only when it is not null.
        mImage.setImageResource(icon == null ? R.drawable.network_error : icon);
    }

    public void stopWithError(com.torsatia.android.findsterduo.network.Error error, OnRetryClickListener retryClickListener) {
        // The title, message and icon come from the Error. The button text is always the "Retry"
        // default.
        stopProgress(error.title(), error.message(), error.icon(), null, retryClickListener);
    }

    public void stopWithError(String message) {
        stopProgress(null, message, null, null, null);
    }

    public void stopWithError(String message, OnRetryClickListener retryClickListener) {
        stopProgress(null, message, null, null, retryClickListener);
    }

    public void setOnRetryClickListener(OnRetryClickListener retryClickListener) {
        mCallback = retryClickListener;
    }

    public interface OnRetryClickListener {
        void retry();
    }

}
