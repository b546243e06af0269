// Stand-in for mklimek's FrameVideoView: no registry here serves it.
package com.mklimek.frameviedoview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

/** A VideoView; once prepared, the listener gets the player (and starts it). */
public class FrameVideoView extends FrameLayout {
    private final VideoView mVideo;
    private FrameVideoViewListener mListener;

    public FrameVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideo = new VideoView(context);
        addView(mVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideo.setOnPreparedListener(mp -> {
            if (mListener != null) mListener.mediaPlayerPrepared(mp);
        });
        mVideo.setOnErrorListener((mp, what, extra) -> {
            if (mListener != null) mListener.mediaPlayerPrepareFailed(mp, "error " + what + "/" + extra);
            return true;
        });
    }

    public void setup(Uri videoUri) { mVideo.setVideoURI(videoUri); }

    /** With a colour shown behind the video until it plays. */
    public void setup(Uri videoUri, int placeholderColor) {
        setBackgroundColor(placeholderColor);
        setup(videoUri);
    }

    public void setFrameVideoViewListener(FrameVideoViewListener listener) { mListener = listener; }

    public void onResume() { mVideo.resume(); }

    public void onPause() { mVideo.suspend(); }
}
