/*
 * Creates a fence on a map. A circular fence is a radius around the phone, set on a seek bar and
 * drawn by CircularFenceHelper. A safe or danger zone is a polygon tapped onto the DrawView over
 * the map (undo drops the last corner). Save checks the shape with its FenceHelper, asks for a name
 * and stores the fence through FenceDataManager, which also sends it to the server.
 */
package com.torsatia.android.findsterduo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.fragment.dialog.NewFenceNameDialog;
import com.torsatia.android.findsterduo.helper.fence.CircularFenceHelper;
import com.torsatia.android.findsterduo.helper.fence.FenceHelper;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.ui.DrawView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

/**
 * The activity is its own map-ready callback, radius seek bar listener, name dialog callback and
 * click listener.
 */
public class NewFenceActivity extends BaseActivity implements SampleMapFragment.OnMapboxReadyCallback,
        SeekBar.OnSeekBarChangeListener, NewFenceNameDialog.CreateFenceCallback, View.OnClickListener {

    /**
     * The seek bar runs from 0; the radius is its progress plus this minimum, in meters.
     */
    private static final int MIN_RADIUS = 10;

    /**
     * With click set to true, taps on these views are routed to onClick.
     */
    @InjectView(id = R.id.new_fence_circular, click = true) ImageButton mCircularButton;
    @InjectView(id = R.id.new_fence_safe_zone, click = true) ImageButton mSafeZoneButton;
    @InjectView(id = R.id.new_fence_danger_zone, click = true) ImageButton mDangerZoneButton;
    @InjectView(id = R.id.new_fence_radius_seekbar) SeekBar mRadiusSeekBar;
    @InjectView(id = R.id.new_fence_draw_view) DrawView mDrawView;
    @InjectView(id = R.id.new_fence_undo, click = true) ImageButton mUndoButton;
    @InjectView(id = R.id.new_fence_help, click = true) ImageButton mHelpButton;
    @InjectView(id = R.id.new_fence_save, click = true) Button mSaveButton;

    /**
     * The one fence under construction. setType, the seek bar and save all write into it, and
     * FenceHelper.newInstance is given this same object, so the helper sees every change.
     */
    private final Fence mFence = new Fence();
    /**
     * Set by the first setType call in onCreate and replaced on each type change. The casts to
     * CircularFenceHelper rely on newInstance returning that class for a circular fence.
     */
    private FenceHelper mFenceHelper;
    /**
     * Null until onMapReady; undo and reading the polygon at save skip their map work while it is
     * null.
     */
    private MapboxMap mMap;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_fence);

        changeTitle(getString(R.string.new_fence));
        showBackButton();
        mRadiusSeekBar.setOnSeekBarChangeListener(this);
        // Every touch goes to the draw view. Returning true consumes the event, so the view keeps
        // receiving the rest of the gesture.
        mDrawView.setOnTouchListener((v, event) -> {
            mDrawView.onTouch(event);
            return true;
        });
        // The type is set before the map is requested, so a helper already exists when onMapReady
        // calls drawCircle.
        setType(Fence.Type.CIRCULAR);
        ((SampleMapFragment) getSupportFragmentManager().findFragmentById(R.id.new_fence_map)).getMapAsync(this);
    }

    @Override protected void onStart() {
        super.onStart();
        // Location updates run only while the screen is started; onStop turns them off again.
        PhoneController.instance().startLocationsUpdates();
    }

    @Override protected void onStop() {
        super.onStop();
        PhoneController.instance().stopLocationsUpdates();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        if (v == mCircularButton) {
            setType(Fence.Type.CIRCULAR);
        } else if (v == mSafeZoneButton) {
            setType(Fence.Type.SAFE_ZONE);
        } else if (v == mDangerZoneButton) {
            setType(Fence.Type.DANGER_ZONE);
        } else if (v == mUndoButton && mMap != null) {
            // Undo drops the last corner: the index is the corner count minus one, read through
            // the map's projection, which is why the map must be ready.
            mDrawView.removePoint(mDrawView.getCoordinates(mMap).size() - 1);
        } else if (v == mHelpButton) {
            HelpActivity.start(this, HelpActivity.CREATE_FENCE);
        } else if (v == mSaveButton) {
            save();
        } else {
            super.onClick(v);
        }
    }

    @Override public boolean showUserLocation() {
        return true;
    }

    @Override public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment fragment) {
        mMap = mapboxMap;
        drawCircle();
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The radius is the bar position plus the minimum. Progress 0 gives a 10 m fence and
        // progress 90 gives 100 m; the circle is redrawn on each change.
        mFence.setValue(progress + MIN_RADIUS);
        drawCircle();
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Named by the dialog; an empty name keeps the dialog open.
     */
    @Override public void createFence(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        mFence.setName(name);
        mFence.setEnable(true);
        // The result only chooses the analytics label; the screen closes whether the create call
        // succeeded or not.
        boolean success = Injector.getDependency(this, FenceDataManager.class).create(mFence);
        AnalyticsTrackers.getInstance().trackEvent("fence", "create", success ? "success" : "failure");
        finish();
    }

    @Override public String screenName() {
        return "New Fence";
    }

    @Override public boolean trackScreenView() {
        return true;
    }

    /**
     * Switches the fence type: selected icons, colour (red for a danger zone), and either the
     * radius bar with the circle or an empty polygon overlay.
     */
    private void setType(Fence.Type type) {
        // The old helper clears what it drew before a helper for the new type replaces it.
        if (mFenceHelper != null) {
            mFenceHelper.clear();
        }
        ImageButton[] buttons = {mCircularButton, mSafeZoneButton, mDangerZoneButton};
        // The buttons are picked by enum ordinal, so the array order must match the declaration
        // order of Fence.Type. A type past the third would index outside the array.
        for (Fence.Type t : Fence.Type.values()) {
            buttons[t.ordinal()].setImageResource(t == type ? t.iconSelected() : t.icon());
        }
        int color = ResourceUtils.getColor(type == Fence.Type.DANGER_ZONE ? R.color.red : R.color.blue);
        mFence.setType(type);
        mFence.setColor(color);
        mFenceHelper = FenceHelper.newInstance(mFence);

        boolean circular = type == Fence.Type.CIRCULAR;
        mRadiusSeekBar.setVisibility(circular ? View.VISIBLE : View.GONE);
        mDrawView.setVisibility(circular ? View.GONE : View.VISIBLE);
        mUndoButton.setVisibility(circular ? View.GONE : View.VISIBLE);
        // Corners drawn for the previous type are dropped, so switching type starts an empty
        // shape.
        mDrawView.clear();
        mDrawView.setColor(color);
        if (circular) {
            ((CircularFenceHelper) mFenceHelper).startDrawMode();
            // Running the progress handler again puts the bar's current radius into the fence and
            // redraws the circle after a switch back to circular.
            onProgressChanged(mRadiusSeekBar, mRadiusSeekBar.getProgress(), false);
        }
    }

    private void drawCircle() {
        if (mFenceHelper instanceof CircularFenceHelper) {
            ((CircularFenceHelper) mFenceHelper).drawCircle(mMap);
        }
    }

    private void save() {
        // Polygon corners are taken from the draw view only at save, converted to map coordinates;
        // a circular fence has no corners to add.
        if (!(mFenceHelper instanceof CircularFenceHelper) && mMap != null) {
            mFence.addAll(mDrawView.getCoordinates(mMap));
        }
        // The helper judges whether the shape is valid; only a valid shape goes on to the name
        // dialog, whose answer comes back through createFence.
        if (mFenceHelper.isValid()) {
            new NewFenceNameDialog().show(getSupportFragmentManager(), this);
        } else {
            ShowDialogUtil.showOkDialog(this, R.string.new_fence_invalid_title, R.string.new_fence_invalid_description);
        }
    }
}
