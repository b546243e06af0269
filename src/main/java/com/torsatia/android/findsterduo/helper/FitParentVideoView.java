package com.torsatia.android.findsterduo.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Manipulate VideoView to fit full screen
 *
 */
public class FitParentVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public FitParentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitParentVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FitParentVideoView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * Keeps the video's aspect ratio within the measured size
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Before the video size is known both sizes are 0, and the spec's own size is used.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares the aspect ratios without division. For example, a
            // 1920x1080 video in 1000x1000 gives height 1000*1080/1920 = 562.
            if (mVideoWidth * height > width * mVideoHeight) { // if video is wider than the screen
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) { // if video is higher than the screen
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
