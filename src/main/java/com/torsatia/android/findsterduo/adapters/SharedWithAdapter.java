/*
 * Lists the users one findster is shared with, each row showing the user's name, profile image and
 * share status, with a swipe that reveals a remove button. setRemoteBeacon loads the findster's
 * shared_with list, and tapping remove passes that entry to OnSelectItemListener. removeItem and
 * closeSwipe take the same entries. Swipe state is kept per share id, and only one row can be open
 * at a time.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.data.remote.RemoteSharedWith;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;

public class SharedWithAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<RemoteSharedWith> sharedWithList;
	private OnSelectItemListener callback;
	/**
	 * Swipe state is keyed by the share id as a string, the same key closeSwipe uses.
	 */
	private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

	public SharedWithAdapter(OnSelectItemListener callback) {
		super();
		viewBinderHelper.setOpenOnlyOne(true);
		this.callback = callback;
		this.sharedWithList = new ArrayList<>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.share_shared_with_row, parent, false);

		return new SharedWithAdapterItem(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every holder is created as SharedWithAdapterItem, so this cast holds.
		SharedWithAdapterItem item = (SharedWithAdapterItem) holder;
		RemoteSharedWith sharedWith = sharedWithList.get(position);

		viewBinderHelper.bind(item.layout, String.valueOf(sharedWith.share_id));

		item.bind(sharedWith);
		item.title.setText(sharedWith.getFullName());
		final String image = "https://api.tracker-app.example/duo/profiles/image/?id=" + sharedWith.user_id;
		RestClient.instance().getImageLoader().load(image)
				.fit()
				.centerCrop()
				.placeholder(R.drawable.avatar_user)
				.into(item.image);
		// Unreviewed shares read Pending; reviewed ones read Accepted or Rejected according to the
		// accepted flag.
		String status = sharedWith.reviewed ? (sharedWith.accepted ? "Accepted" : "Rejected") : "Pending";
		item.description.setText(status);
		// Only the first row can animate, at most once per holder.
		item.showOptions(position);
	}

	@Override
	public int getItemCount() {
		return sharedWithList.size();
	}

	public void setRemoteBeacon(RemoteFindster remoteFindster) {
		// A null list becomes an empty one so the other methods never see null; otherwise the
		// findster's own list is used, not a copy, so removeItem also changes that findster's
		// shared_with.
		if (remoteFindster.shared_with == null) {
			sharedWithList = new ArrayList<>();
		} else {
			sharedWithList = remoteFindster.shared_with;
		}
		notifyDataSetChanged();
	}

	/**
	 * contains and remove both match through RemoteSharedWith.equals, and the view redraws only
	 * when an entry was actually present.
	 */
	public void removeItem(RemoteSharedWith remoteSharedWith) {
		if (sharedWithList.contains(remoteSharedWith)) {
			sharedWithList.remove(remoteSharedWith);
			notifyDataSetChanged();
		}
	}


	public void closeSwipe(RemoteSharedWith sharedWith) {
		viewBinderHelper.closeLayout(String.valueOf(sharedWith.share_id));
	}

	/**
	 * Looks up by share id through indexOf with a probe holding only share_id, so whether it
	 * matches depends on RemoteSharedWith.equals; returns null when nothing matches.
	 */
	public RemoteSharedWith getItem(int share_id) {
		RemoteSharedWith sw = new RemoteSharedWith();
		sw.share_id = share_id;
		int objIndex = sharedWithList.indexOf(sw);
		if (objIndex >= 0) {
			return sharedWithList.get(objIndex);
		}
		return null;
	}

	class SharedWithAdapterItem extends RecyclerView.ViewHolder {

		protected CircularImageView image;
		protected TextView title;
		protected TextView description;
		protected SwipeRevealLayout layout;
		protected CardView mCard;
		protected Button remove;
		private boolean animated = false;
		public SharedWithAdapterItem(View v) {
			super(v);

			this.image = (CircularImageView) v.findViewById(R.id.share_shared_row_image);
			this.title = (TextView) v.findViewById(R.id.share_shared_row_title);
			this.description = (TextView) v.findViewById(R.id.share_shared_row_description);
			this.layout = (SwipeRevealLayout) v.findViewById(R.id.share_shared_row_layout);
			this.mCard = (CardView) v.findViewById(R.id.share_shared_row_cardview);
			this.remove = (Button) v.findViewById(R.id.share_shared_row_remove);
			// Tints the remove button by multiplying its background with the pair background
			// color.
			this.remove.getBackground().setColorFilter(ResourceUtils.getColor(R.color.pair_background), PorterDuff.Mode.MULTIPLY);
		}

		/**
		 * The remove tap reaches the listener only when one was given.
		 */
		protected void bind(final RemoteSharedWith remoteSharedWith) {
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.itemSelected(remoteSharedWith);
					}
				}
			});
		}

		public void showOptions(int pos) {

			if (pos == 0 && !animated) {
				Context context = Injector.getApplicationContext();
				Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.show_more);
				mCard.startAnimation(slideUp);
				animated = true;
			}
		}
	}

	public interface OnSelectItemListener {
		public void itemSelected(RemoteSharedWith s);
	}
}
