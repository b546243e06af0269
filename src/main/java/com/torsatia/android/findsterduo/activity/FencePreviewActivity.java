/*
 * Shows a read-only map preview of one polygon fence passed as a serialized intent extra. start
 * turns away circular fences with a toast and otherwise launches the activity. onCreate fills in
 * the title and zone label, then asks the map fragment for its map. When the map is ready,
 * onMapReady frames the fence's points, draws the fence through FenceHelper and locks the map
 * gestures. Tapping the button or the outer layout closes the preview, while taps on the card do
 * nothing.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.helper.fence.FenceHelper;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

public class FencePreviewActivity extends BaseActivity implements View.OnClickListener, SampleMapFragment.OnMapboxReadyCallback {

    Fence fence;

    ImageButton imageButton;
    LinearLayout linearLayout;
    TextView mTitle;
    TextView mType;

    CardView cardView;

    private static final String EXTRA_FENCE = "extra_fence_preview";

    @Override
    public boolean showUserLocation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_fence_preview);
        fence = (Fence) getIntent().getSerializableExtra(EXTRA_FENCE);

        imageButton = (ImageButton) findViewById(R.id.fence_button_preview);
        imageButton.setOnClickListener(this::onClick);
        linearLayout = (LinearLayout) findViewById(R.id.fence_preview_layout);
        linearLayout.setOnClickListener(this::onClick);
        cardView = (CardView) findViewById(R.id.fragment_fence_preview1);
        // The card gets its own listener so that onClick can tell its taps apart and leave the
        // preview open.
        cardView.setOnClickListener(this::onClick);
        mTitle = (TextView) findViewById(R.id.preview_title);
        mType = (TextView) findViewById(R.id.preview_description);

        mTitle.setText(fence.getName());

        // Only the two zone types get a label. Any other type finishes the activity before the map
        // is requested, so onMapReady never runs for it.
        if (fence.getType() == Fence.Type.DANGER_ZONE) {
            mType.setText("Danger Zone Preview");
        } else if (fence.getType() == Fence.Type.SAFE_ZONE) {
            mType.setText("Safe Zone Preview");
        } else {
            finish();
            return;
        }
        SampleMapFragment current = (SampleMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // The callback arrives later, once the map is ready. fence has already been read from the
        // intent by then, and onMapReady relies on it.
        current.getMapAsync(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cardView) {
            // Clicks on the card itself keep the preview open.
        } else if (v == imageButton || v == linearLayout) {

            finish();

        }
    }

    @Override
    public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment fragment) {

        // The bounds include every fence point, so the camera fits the whole shape rather than one
        // corner.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        List<? extends LatLng> latLngs = fence.getLatLngList();
        for (LatLng latLng : latLngs) {
            boundsBuilder.include(latLng);
        }

        LatLngBounds bounds = boundsBuilder.build();

        FenceHelper.newInstance(fence).draw(mapboxMap);

        // The camera animates to the bounds with 50 pixels of padding. Velocity animations are
        // then cancelled and all gestures turned off, so the user cannot pan away from the framed
        // fence.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        mapboxMap.cancelAllVelocityAnimations();
        mapboxMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Circular fences are turned away here with a short toast and never reach the activity, which
     * can only frame a list of points.
     */
    public static void start(Context context, Fence fence) {
        if (fence.getType() == Fence.Type.CIRCULAR) {
            Toast.makeText(context,R.string.circular_fence_string, Toast.LENGTH_SHORT).show();
            return;
        }
        if (context == null || fence == null) {
            return;
        }
        Intent intent = new Intent(context, FencePreviewActivity.class);
        intent.putExtra(EXTRA_FENCE, fence);
        context.startActivity(intent);
    }

    @Override
    public String screenName() {
        return "Fence Preview";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }


}
