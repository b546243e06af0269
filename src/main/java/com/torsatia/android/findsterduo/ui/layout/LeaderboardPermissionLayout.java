/*
 * Presents a yes/no consent panel for the leaderboard and reports the choice to a registered
 * callback. One listener serves both buttons and the root view. Clicks are dispatched by view id,
 * so a tap on the root matches neither id and does nothing. Until setCallback() receives a
 * non-null callback, every click is ignored.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.R;

public class LeaderboardPermissionLayout extends LinearLayout implements View.OnClickListener {

    public interface OnLeaderboardPermissionSelected {
        void onLeaderboardPermissionGranted();

        void onLeaderboardPermissionDenied();
    }

    private OnLeaderboardPermissionSelected callback;

    public LeaderboardPermissionLayout(Context context) {
        super(context);
        init(context);
    }

    public LeaderboardPermissionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LeaderboardPermissionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LeaderboardPermissionLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.leaderboard_permission_layout, this);
        // Listening on the root makes it clickable, so taps on the panel background are consumed
        // here. They fall through onClick without effect.
        super.setOnClickListener(this);
        findViewById(R.id.leaderboard_yes_permission_button).setOnClickListener(this);
        findViewById(R.id.leaderboard_no_permission_button).setOnClickListener(this);
    }

    /**
     * Passing null turns every click into a no-op. A new callback replaces the old one.
     */
    public void setCallback(OnLeaderboardPermissionSelected callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (callback == null) {
            return;
        }
        // The yes and no buttons each trigger their matching callback method. Any other view id is
        // ignored.
        if (view.getId() == R.id.leaderboard_yes_permission_button) {
            callback.onLeaderboardPermissionGranted();
        } else if (view.getId() == R.id.leaderboard_no_permission_button) {
            callback.onLeaderboardPermissionDenied();
        }
    }
}
