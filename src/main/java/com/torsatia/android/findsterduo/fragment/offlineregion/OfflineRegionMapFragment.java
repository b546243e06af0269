/*
 * Lets the user frame an area on a Mapbox map and save it for offline use. The child
 * SampleMapFragment hands the map to onMapReady, which stores it and moves the camera to the
 * phone's location. Tapping the download button checks connectivity and opens a name dialog. The
 * dialog's callback, onRegionNameWrite, takes the visible bounds and the current zoom and passes
 * them to OfflineRegionDownloadUtil. That utility reports back through the four download listener
 * methods. These take one ProgressDialog from indeterminate to a percentage, then to a success or
 * error dialog, and a confirmed success closes the host activity.
 */
package com.torsatia.android.findsterduo.fragment.offlineregion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.fragment.dialog.OfflineRegionNameDialog;
import com.torsatia.android.findsterduo.interfaces.OnOfflineRegionDownloadListener;
import com.torsatia.android.findsterduo.ui.OfflineRegionDownloadUtil;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class OfflineRegionMapFragment extends BaseFragment implements SampleMapFragment.OnMapboxReadyCallback, View.OnClickListener, OfflineRegionNameDialog.OnOfflineRegionNameWriteCallback, OnOfflineRegionDownloadListener
{
    /**
     * Null until onMapReady runs. onRegionNameWrite checks this before reading the camera or the
     * projection.
     */
    private MapboxMap mMapboxMap;

    /**
     * Created by showLinearProgress and cleared by hideLinearProgress. It stays non-null while a
     * download is shown as running.
     */
    private ProgressDialog mProgress;

    /**
     * Set false only when a new progress dialog is created, and set true at the first end report,
     * so each download shows at most one result dialog.
     */
    private boolean isEndNotified;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        mChangeTitleListener.changeTitle(screenName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        SampleMapFragment fragment = (SampleMapFragment) getChildFragmentManager().findFragmentById(R.id.offline_region_map_view);
        // Registers this fragment so onMapReady is called once the map has loaded.
        fragment.getMapAsync(this);

        ((LinearLayout) mView.findViewById(R.id.offline_region_map_download_button)).setOnClickListener(this);

        return mView;
    }

    @Override
    public boolean trackScreenView()
    {
        return true;
    }

    @Override
    public boolean showUserLocation()
    {
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.offline_region_map;
    }

    @Override
    public String screenName()
    {
        return ResourceUtils.getString(R.string.offline_region_map);
    }

    @Override
    public void onMapReady(final MapView mapView, final MapboxMap mapboxMap, final SampleMapFragment fragment)
    {
        // The map is only stored once it is ready. A name typed before this point is ignored
        // in onRegionNameWrite.
        mMapboxMap = mapboxMap;

        // The location is used only if MapUtils accepts it. Otherwise the camera stays where the
        // map opened.
        final LL ll = PhoneController.instance().getLocation();

        if(MapUtils.isLLValid(ll))
        {
            // Move the camera to the phone's location after a short delay.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Zoom 14 is the target level. It also becomes the default minimum zoom for a
                    // region saved without moving the camera.
                    mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 14));
                }
            }, 500);
        }
    }

    @Override
    public void onClick(final View v)
    {
        final Context context = getContext();

        // Saving needs a network connection, so the name dialog is never opened while offline.
        if(!ConnectivityUtils.isInternetConnected(context))
        {
            ShowDialogUtil.showOkDialog(mActivity, ResourceUtils.getString(R.string.error), ResourceUtils.getString(R.string.no_internet_connection));
            return;
        }

        final OfflineRegionNameDialog dialog = new OfflineRegionNameDialog();
        // The dialog returns the entered name through onRegionNameWrite on this fragment.
        dialog.show(getChildFragmentManager(), this);
    }

    @Override
    public void onRegionNameWrite(final String regionName)
    {
        if(mMapboxMap == null)
        {
            return;
        }
        // The region covers the current zoom and up to two levels deeper, capped at 18. For
        // example, zoom 12.5 gives a range of 12.5 to 14.5, and zoom 17 gives 17 to 18 because
        // min(19, 18) is 18.
        final double minZoom = mMapboxMap.getCameraPosition().zoom;
        final double maxZoom = Math.min(minZoom + 2, 18);

        // The screen density is passed as the pixel ratio, so the saved tiles match the device's
        // resolution.
        final float pixelRatio = mActivity.getResources().getDisplayMetrics().density;

        final OfflineRegionDownloadUtil offlineRegionDownloadUtil = new OfflineRegionDownloadUtil(mActivity, this);

        // The region is exactly the rectangle visible on screen when the name is confirmed.
        final LatLngBounds boundaries = mMapboxMap.getProjection().getVisibleRegion().latLngBounds;
        offlineRegionDownloadUtil.downloadRegion(regionName, boundaries, minZoom, maxZoom, pixelRatio);
    }

    @Override
    public void onDownloadStarted()
    {
        showLinearProgress();
    }

    @Override
    public void onProgressChanged(int value)
    {
        setPercentage(value);
    }

    @Override
    public void onDownloadCompleted()
    {
        hideLinearProgress(null);
    }

    @Override
    public void onDownloadError(String error)
    {
        hideLinearProgress(error);
    }

    private void showLinearProgress()
    {
        // A second start report while a dialog exists is ignored, so only one progress dialog is
        // ever shown.
        if(mProgress == null)
        {

            mProgress = new ProgressDialog(mActivity);
            mProgress.setTitle("Saving region, please wait...");
            mProgress.setMessage("Depending on the size of the region you selected, this may take a few minutes.");
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMax(100);
            mProgress.setCancelable(false);
            // The bar is indeterminate until the first progress value arrives, because no
            // percentage is known yet.
            mProgress.setIndeterminate(true);
            mProgress.show();

            isEndNotified = false;
        }
    }

    private void setPercentage(int percentage)
    {
        if(mProgress != null)
        {
            // The first percentage switches the bar to determinate on the 0 to 100 scale set by
            // setMax.
            mProgress.setIndeterminate(false);
            mProgress.setProgress(percentage);
        }
    }

    private void hideLinearProgress(String error)
    {
        // Report the end of a download only once.
        if(isEndNotified)
        {
            return;
        }

        // The flag stays true until showLinearProgress builds a new dialog. So if an error follows
        // a completion for the same download, the error is dropped.
        isEndNotified = true;

        if(mProgress != null)
        {
            // The reference is cleared along with the cancel, so the next download start builds a
            // new dialog.
            if(mProgress.isShowing())
            {
                mProgress.cancel();
                mProgress = null;
            }
        }

        // onDownloadCompleted passes null, so a null or empty error string means success.
        if(TextUtils.isEmpty(error))
        {
            ShowDialogUtil.showOkDialog(mActivity, ResourceUtils.getString(R.string.offline_region_download_success_title), ResourceUtils.getString(R.string.offline_region_download_success_description), false, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // Confirming the success dialog closes the hosting activity and leaves the map
                    // screen.
                    mActivity.finish();
                }
            });
        }
        else
        {
            ShowDialogUtil.showOkDialog(mActivity, ResourceUtils.getString(R.string.offline_region_download_error_title), error);
        }
    }

    /**
     * Factory for the screen. The arguments bundle is empty.
     */
    public static BaseFragment start()
    {
        Bundle bundle = new Bundle();

        BaseFragment fragment = new OfflineRegionMapFragment();
        fragment.setArguments(bundle);

        return fragment;
    }
}
