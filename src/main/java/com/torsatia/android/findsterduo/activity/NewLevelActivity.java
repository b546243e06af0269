/*
 * Shows a full-screen congratulation for a newly reached level or world, picked by the type extra,
 * and lets the user close it or share its title and description. The static start method is the
 * entry point: it drops missing, already-viewed, level-less and "level_0" records before
 * launching. onCreate reads both extras, inflates one of two layouts through setLayout, which must
 * run before any view field is used, and fills the views. It then reports the level as viewed to
 * the server and logs an analytics event. Sharing reads the title and description back from the
 * views on screen.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelPlayer;
import com.torsatia.android.findsterduo.fragment.dialog.ShareIntentDialog;
import com.torsatia.android.findsterduo.helper.intentshare.IntentShare;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivity;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivityManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.ColorUtils;

public class NewLevelActivity extends BaseActivity implements View.OnClickListener {
    public static final String LEVEL_TYPE = "level_type";
    public static final String EXTRA_LEVEL = "extra_level";


    View mShareButton;
    View gotItButton;
    TextView mTitle;
    TextView mLevelNumber;
    ImageView mImage;
    ImageView mCloseImageView;
    TextView mDescription;

    String levelType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start stores the type with putExtra(String, String), and a String is Serializable, so
        // this cast holds.
        levelType = (String) getIntent().getExtras().getSerializable(LEVEL_TYPE);
        RemoteBadgeLevelPlayer levelPlayer = (RemoteBadgeLevelPlayer) getIntent().getExtras().getSerializable(EXTRA_LEVEL);
        // Without the record nothing can be shown or marked viewed, so the screen closes at once,
        // and the return keeps the rest of onCreate from running.
        if (levelPlayer == null) {
            finish();
            return;
        }

        // The level screen shows the level's own title, number and big image. The world screen
        // shows the parent world's title, description and image and starts the cloud animation.
        switch (levelType) {
            case "new_level":
                setLayout(R.layout.new_level);
                changeStatusBarColor("#80C2DF");
                mTitle.setText(levelPlayer.level.title);
                // Example: index 3 gives "Level 3".
                mLevelNumber.setText(String.format("Level %d", levelPlayer.level.index));
                mDescription.setText(levelPlayer.level.description);
                RestClient.instance().getImageLoader().load(levelPlayer.level.big_image_url).placeholder(R.drawable.badge_placeholder).into(mImage);
                break;
            case "new_world":
                setLayout(R.layout.new_world);
                changeStatusBarColor("#192147");
                mTitle.setText(levelPlayer.level.world.title);
                mDescription.setText(levelPlayer.level.world.description);
                RestClient.instance().getImageLoader().load(levelPlayer.level.world.image).placeholder(R.drawable.badge_placeholder).into(mImage);
                // animate must run after setLayout because it looks up the clouds view in the
                // inflated layout.
                animate();
                break;
        }
        // The level is reported viewed and the event is logged once per onCreate call, so
        // recreating the activity repeats both.
        RestClient.instance().setLevelViewed(levelPlayer.findster_id);
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("badge")
                .setAction("level_up")
                .setProperty("level_identifier", levelPlayer.level.identifier);
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    /**
     * Inflates the given layout and rebinds every view field. The click listeners are set without
     * null checks, so both layouts need the share, got-it and close ids.
     */
    void setLayout(Integer layout) {
        setContentView(layout);
        mShareButton = findViewById(R.id.share_button);
        mShareButton.setOnClickListener(this);

        gotItButton = findViewById(R.id.new_world_got_it_button);
        gotItButton.setOnClickListener(this);

        mCloseImageView = findViewById(R.id.close);
        mCloseImageView.setOnClickListener(this);

        mTitle = findViewById(R.id.new_level_title);
        mLevelNumber = findViewById(R.id.new_level_number);
        mImage = findViewById(R.id.new_level_image);
        mDescription = findViewById(R.id.new_level_description);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Close and got-it both only finish, and share opens the chooser. Each check compares view
     * identity against the fields bound in setLayout.
     */
    @Override
    public void onClick(View view) {
        if (view == mCloseImageView)
            finish();

        if (view == gotItButton)
            finish();

        if (view == mShareButton) {
            shareWorld();
        }
    }

    /**
     * The dialog resolves a target app for plain text. Once the user picks one, the message is
     * built from the title and description now on screen and passed to TargetActivityManager to
     * launch.
     */
    private void shareWorld() {
        new ShareIntentDialog().show(getFragmentManager(), "text/plain", new ShareIntentDialog.OnIntentResolvedListener() {
            @Override
            public void onIntentResolved(TargetActivity intent) {
                IntentShare share = new IntentShare();
                share.setTitle(mTitle.getText().toString());
                share.setMessage(mDescription.getText().toString());
                new TargetActivityManager().startTargetActivityIntent(NewLevelActivity.this, intent, share);
            }
        });
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "New Level";
    }

    private void animate() {
        ImageView clouds = findViewById(R.id.new_world_clouds);
        if (clouds == null) return;

        // Moves the clouds up to 10 px sideways and 50 px down over 1.5 s. REVERSE then plays the
        // move back, and INFINITE repeats it, so the clouds drift back and forth.
        TranslateAnimation translation = new TranslateAnimation(0, 10, 0, 50);
        translation.setDuration(1500);
        translation.setRepeatCount(Animation.INFINITE);
        translation.setRepeatMode(Animation.REVERSE);

        clouds.setAnimation(translation);
    }

    private void changeStatusBarColor(String color) {
        Window window = getWindow();
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect,
        // and ColorUtils turns the hex string into a colour int.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorUtils.colorToInt(color));
    }

    /**
     * Each guard returns without a message, so callers can pass whatever they have, and "level_0"
     * is never announced. The two extras carry the record and the type string that onCreate reads
     * back.
     */
    public static void start(Context context, RemoteBadgeLevelPlayer badge, String type) {
        if (context == null) return;

        if (badge == null) return;

        if (badge.isViewed()) return;

        if (badge.level == null) return;

        if ("level_0".equals(badge.level.identifier)) return;

        Intent intent = new Intent(context, NewLevelActivity.class);
        intent.putExtra(EXTRA_LEVEL, badge);
        intent.putExtra(LEVEL_TYPE, type);

        context.startActivity(intent);
    }
}
