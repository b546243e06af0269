/*
 * Feeds an AbsListView with share targets, one row per TargetActivity showing its label and icon.
 * getView reuses recycled rows and keeps their two views in a ViewHolder stored as the row's tag,
 * so the view lookups happen only once per row. The list can be swapped whole with addAll or
 * patched one element at a time with updateItem, and each change triggers a redraw.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivity;

import java.util.List;

/**
 * Shows a list of target activities available for sharing, with their labels and icons.
 */
public class ShareIntentListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<TargetActivity> targetActivityList;

	public ShareIntentListAdapter(Context context, List<TargetActivity> targetActivityList) {
		mInflater = LayoutInflater.from(context);
		this.targetActivityList = targetActivityList;
	}

	@Override
	public int getCount() {
		return targetActivityList.size();
	}

	@Override
	public TargetActivity getItem(int position) {
		return targetActivityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.share_intent_row, null);
			// Row size is fixed at 200 by 250 pixels, because the inflate call passes no parent
			// from which to take layout params.
			convertView.setLayoutParams(new AbsListView.LayoutParams(200, 250));
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.shareName);
			holder.icon = (ImageView) convertView.findViewById(R.id.shareImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TargetActivity item = targetActivityList.get(position);

		// Icon settings are applied again on every bind, whether the row is new or recycled.
		holder.icon.setAdjustViewBounds(true);
		holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.icon.setPadding(5, 5, 5, 5);
		holder.title.setText(item.getLabel());
		holder.icon.setImageURI(item.getIconUri());

		return convertView;
	}

	/**
	 * Replaces the backing list with the given one instead of adding to it.
	 */
	public void addAll(List<TargetActivity> list) {
		targetActivityList = list;
		notifyDataSetChanged();
	}

	/**
	 * Replaces the first element equal to the given one, as TargetActivity.equals decides, and
	 * redraws; if none matches, nothing changes.
	 */
	public void updateItem(TargetActivity targetActivity) {
		for (int i = 0; i < targetActivityList.size(); i++) {
			if (targetActivityList.get(i).equals(targetActivity)) {
				targetActivityList.set(i, targetActivity);
				notifyDataSetChanged();
				break;
			}
		}
	}

	class ViewHolder {
		TextView title;
		ImageView icon;
	}
}
