/*
 * Lists the beacons owned by the current user, each row showing a name and a circular image. The
 * list is fetched once, in the constructor, from BeaconDataManager through the Injector, and no
 * method replaces it later.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.droidparts.Injector;

public class ShareBeacon extends RecyclerView.Adapter<ShareBeacon.ShareBeaconHolder> {

	private List<Beacon> beaconList;

	public ShareBeacon() {
		super();
		this.beaconList = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeaconsOwnedByMe();
	}

	@Override
	public ShareBeaconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.share_beacon_row, parent, false);
		return new ShareBeaconHolder(v);
	}

	@Override
	public void onBindViewHolder(ShareBeaconHolder holder, int position) {
		final Beacon beacon = beaconList.get(position);
		holder.text.setText(beacon.getName());
		// The image is read from the beacon's local file path, and the beacon type's avatar shows
		// while it loads.
		Picasso.with(Injector.getApplicationContext()).load(new File(beacon.getImagePath())).fit().centerCrop().placeholder(beacon.getType().avatar()).into(holder.image);
	}

	@Override
	public int getItemCount() {
		return beaconList.size();
	}

	/**
	 * Bounds-checked lookup: positions out of range, negative ones included, give null instead of
	 * throwing.
	 */
	public Beacon getItem(int position) {
		if (position >= 0 && position < beaconList.size()) {
			return beaconList.get(position);
		} else {
			return null;
		}
	}

	class ShareBeaconHolder extends RecyclerView.ViewHolder {

		protected CircularImageView image;
		protected TextView text;

		public ShareBeaconHolder(View v) {
			super(v);

			this.image = (CircularImageView) v.findViewById(R.id.share_beacon_row_image);
			this.text = (TextView) v.findViewById(R.id.share_beacon_row_text);
		}
	}
}
