/*
 * Shows who a remote device is shared with and lets the user revoke a share. The device id comes
 * from an intent extra, and a remote fetch fills in the title, the avatar and the list adapter. A
 * fetch error shows a dialog that closes the screen. Selecting a row asks for confirmation: "No"
 * closes that row's swipe, while "Yes" sends a remove request. The delete callbacks then remove
 * the row, report the result and record an analytics event.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.SharedWithAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.data.remote.RemoteSharedWith;
import com.torsatia.android.findsterduo.interfaces.OnLoadRemoteBeaconListener;
import com.torsatia.android.findsterduo.interfaces.OnShareDeletedListener;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;

import java.util.Locale;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class SharedWithActivity extends BaseActivity implements OnLoadRemoteBeaconListener, SharedWithAdapter.OnSelectItemListener, OnShareDeletedListener {

    /**
     * Intent extra holding the device's numeric id; when it is missing, -1 is passed on to the
     * fetch unchanged.
     */
    public static final String EXTRA_BEACON = "extra_remote_beacon";

    @InjectView(id = R.id.share_with_image)
    CircularImageView mImage;

    @InjectView(id = R.id.share_with_title)
    TextView mTitle;

    @InjectView(id = R.id.share_with_list)
    RecyclerView mRecyclerView;

    private SharedWithAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_with);

        changeTitle(ResourceUtils.getString(R.string.share_with));
        showBackButton();

        // Builds the vertical list with the application context from the injector rather than the
        // activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter reports selections back to this activity through itemSelected.
        adapter = new SharedWithAdapter(this);
        mRecyclerView.setAdapter(adapter);

        initBeaconShares(getIntent().getLongExtra(EXTRA_BEACON, -1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String screenName() {
        return "Shared By Me";
    }

    private void initBeaconShares(long beaconHardID){
        // The progress indicator stays up until one of the two load callbacks hides it.
        showProgress();
        RestClient.instance().getBeacon(beaconHardID, this);
    }

    @Override
    public void onLoadRemoteBeaconSuccess(RemoteFindster remoteBeacon) {
        hideProgress();

        mTitle.setText(remoteBeacon.name);

        // Builds the avatar URL from the service base and the device's id; the %d format needs the
        // id to be an integer type.
        String url = String.format(Locale.US, "%sduo/devices/image/?id=%d", "https://api.tracker-service.example/", remoteBeacon.id);
        RestClient.instance().getImageLoader()
                .load(url)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.avatar_other)
                .into(mImage);

        // The adapter gets the device only after the title and image have been set.
        adapter.setRemoteBeacon(remoteBeacon);
    }

    @Override
    public void onLoadRemoteBeaconError(com.torsatia.android.findsterduo.network.Error error) {
        hideProgress();
        // The false argument and a finish on OK leave the screen with nothing to show once the
        // fetch fails.
        ShowDialogUtil.showOkDialog(this, ResourceUtils.getString(R.string.error), error.message(), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void itemSelected(final RemoteSharedWith remoteSharedWith) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("Attention");
        dialog.setMessage(String.format("Are you sure you want to stop sharing %s with %s?", mTitle.getText(), remoteSharedWith.getFullName()));

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "No" keeps the share and only closes the swipe on that row.
                adapter.closeSwipe(remoteSharedWith);
            }
        });

        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTrackers.getInstance().trackEvent("share", "remove", "request");
                // The request's result comes back through onShareDeletedSuccess or
                // onShareDeletedError on this activity.
                RestClient.instance().removeShare(remoteSharedWith.share_id, SharedWithActivity.this);
            }
        });

        dialog.create().show();
    }

    @Override
    public void onShareDeletedSuccess(int position) {
        hideProgress();

        // The row is looked up by the position the callback reports. A null item skips both the
        // removal and the dialog, but the success event is still recorded.
        RemoteSharedWith item = adapter.getItem(position);

        if (item != null) {
            adapter.removeItem(item);
            ShowDialogUtil.showOkDialog(this, "Success", String.format("%s is no longer shared with %s.", mTitle.getText(), item.getFullName()));
        }

        AnalyticsTrackers.getInstance().trackEvent("share", "remove", "success");
    }

    @Override
    public void onShareDeletedError(com.torsatia.android.findsterduo.network.Error error) {
        hideProgress();

        ShowDialogUtil.showOkDialog(this, ResourceUtils.getString(R.string.error), error.message());

        // The error message itself is used as the event label, so each failure text is recorded
        // separately.
        AnalyticsTrackers.getInstance().trackEvent("share", "remove", error.message());
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

}
