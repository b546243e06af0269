/*
 * Shows one RecyclerView of sharing data in up to three sections (pending invites, findsters
 * shared by me, findsters shared with me), each with a header row and shown only when its list is
 * non-empty. reload() resets the lists and fires two RestClient requests, whose success or error
 * callbacks fill the lists and set a loaded flag; finish() refreshes the view only once both flags
 * are set. getItemCount, getItemViewType and onBindViewHolder all walk the sections in the same
 * order, so a flat position maps to a header or a list element. Row buttons report back through
 * OnShareItemsLoaded, and invite answers go out on a background task that reloads afterward.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.data.remote.RemoteInvite;
import com.torsatia.android.findsterduo.interfaces.OnInvitesLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnSharesLoadedListener;
import com.torsatia.android.findsterduo.network.Error;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareAdapterHolder> implements
		OnInvitesLoadedListener,
		OnSharesLoadedListener {

	/**
	 * View types are a section header, an invite row with accept and reject buttons, and a
	 * swipeable findster row used by both shared sections.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW_INVITE = 1;
	private static final int TYPE_ROW_SHARED = 2;

	/**
	 * Keeps each swipe row's open state keyed by the findster id as a string; with open-only-one
	 * set, opening a row closes any other.
	 */
	private final ViewBinderHelper viewBinderHelper;
	private OnShareItemsLoaded callback;

	/**
	 * Backing lists for the three sections, in display order.
	 */
	private List<RemoteInvite> invites;
	private List<RemoteFindster> shared_with;
	private List<RemoteFindster> share_info;

	/**
	 * Each flag is set once its request has answered, with success or error; finish() needs both.
	 */
	private volatile boolean invites_loaded;
	private volatile boolean beacons_loaded;

	public ShareAdapter(OnShareItemsLoaded callback) {
		super();
		this.callback = callback;

		this.invites = new ArrayList<>();
		this.shared_with = new ArrayList<>();
		this.share_info = new ArrayList<>();
		viewBinderHelper = new ViewBinderHelper();
		viewBinderHelper.setOpenOnlyOne(true);
	}

	@Override
	public ShareAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		// Header and invite rows have their own layouts; every other type inflates the shared row
		// layout.
		if (viewType == TYPE_HEADER) {
			v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.share_item_title, parent, false);
		} else if (viewType == TYPE_ROW_INVITE) {
			v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.share_invite_row, parent, false);
		} else {
			v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.share_shared_with_row, parent, false);
		}

		return new ShareAdapterHolder(v, viewType);
	}

	@Override
	public void onBindViewHolder(ShareAdapterHolder holder, int position) {

		// Each section uses up one header position plus its rows and passes the reduced position
		// on. For example, with 2 invites, none shared by me and 3 shared with me, position 4
		// becomes 3 after the header and 1 after the invites, so it lands on index 0 of share_info
		// after that section's header.
		if (invites.size() > 0) {
			if (position == 0) {
				// Header rows set only the title and stop, since their holder has no other views.
				holder.section.setText("Pending Invites");
				return;
			}
			position = position - 1;
			if (position < invites.size()) {
				final RemoteInvite invite = invites.get(position);
				holder.bindInvite(invite);
				holder.title.setText(String.format("%s wants to share %s with you.", invite.owner_first_name, invite.findster_name));
				final String image = String.format("%sduo/findsters/image/?id=%d", "https://api.tracker-app.example/", invite.findster_id);
				RestClient.instance().getImageLoader().load(image).fit().centerCrop().placeholder(R.drawable.avatar_other).into(holder.image);
				return;
			} else {
				position -= invites.size();
			}
		}

		if (shared_with.size() > 0) {
			if (position == 0) {
				holder.section.setText("Shared by me");
				return;
			}
			position = position - 1;
			if (position < shared_with.size()) {
				final RemoteFindster findster = shared_with.get(position);
				// Swipe is locked for rows shared by me, so only their card tap, which selects the
				// findster, is active.
				viewBinderHelper.bind(holder.layout, String.valueOf(findster.id));
				viewBinderHelper.lockSwipe(String.valueOf(findster.id));
				holder.bindBeacon(findster, callback);
				holder.title.setText(findster.name);
				holder.description.setText(getSharedByMeDescription(findster));
				final String image = String.format("%sduo/findsters/image/?id=%d", "https://api.tracker-app.example/", findster.id);
				RestClient.instance().getImageLoader().load(image).fit().centerCrop().placeholder(R.drawable.avatar_other).into(holder.image);
				return;
			} else {
				position -= shared_with.size();
			}
		}

		if (share_info.size() > 0) {
			if (position == 0) {
				holder.section.setText("Shared with me");
				return;
			}
			position = position - 1;
			if (position < share_info.size()) {
				final RemoteFindster findster = share_info.get(position);
				viewBinderHelper.bind(holder.layout, String.valueOf(findster.id));
				// Both shared sections reuse holders of one view type, so any click listener left
				// by a shared-by-me binding is cleared to stop these cards from selecting.
				holder.cardView.setOnClickListener(null);
				holder.title.setText(findster.name);
				holder.description.setText(String.format("Shared by %s", findster.share_info.getFullName()));
				final String image = String.format("%sduo/findsters/image/?id=%d", "https://api.tracker-app.example/", findster.id);
				RestClient.instance().getImageLoader().load(image).fit().centerCrop().placeholder(R.drawable.avatar_other).into(holder.image);
				// position is now the index within share_info, so only the first shared-with-me
				// row can play the reveal animation.
				holder.showOptions(position);
				holder.bindRemove(findster);
			}
		}
	}

	@Override
	public int getItemCount() {
		// Matches the section walk in onBindViewHolder; with 2 invites, 0 shared by me and 3
		// shared with me, the count is 3 + 0 + 4 = 7.
		int rowCount = 0;

		if (invites.size() > 0) {
			rowCount += 1 + invites.size(); // title line + rows
		}

		if (shared_with.size() > 0) {
			rowCount += 1 + shared_with.size(); // section title + rows
		}

		if (share_info.size() > 0) {
			rowCount += 1 + share_info.size(); // section title + rows
		}

		return rowCount;
	}

	@Override
	public int getItemViewType(int position) {
		if (invites.size() > 0) {
			if (position == 0) {
				return TYPE_HEADER;
			} else if ((position - 1) < invites.size()) {
				return TYPE_ROW_INVITE;
			} else {
				// Skips this section's header and rows before the next section is tested.
				position -= invites.size() + 1;
			}
		}

		if (shared_with.size() > 0) {
			if (position == 0) {
				return TYPE_HEADER;
			} else if ((position - 1) < shared_with.size()) {
				return TYPE_ROW_SHARED;
			} else {
				position -= shared_with.size() + 1;
			}
		}

		if (share_info.size() > 0) {
			if (position == 0) {
				return TYPE_HEADER;
			} else if ((position - 1) < share_info.size()) {
				return TYPE_ROW_SHARED;
			}
		}

		// Positions past every section fall back to the shared row type.
		return TYPE_ROW_SHARED;
	}

	@Override
	public void onInvitesLoadedSuccess(List<RemoteInvite> i) {
		// Takes the given list itself rather than copying it.
		this.invites = i;
		this.invites_loaded = true;
		finish();
	}

	@Override
	public void onInvitesLoadedError(Error e) {
		// On error the section is emptied and the user told, but the flag is still set so finish()
		// is not left waiting.
		this.invites.clear();
		callback.showError(ResourceUtils.getString(R.string.error), e.message());
		this.invites_loaded = true;
		finish();
	}

	@Override
	public void onSharesLoadedSuccess(List<RemoteFindster> i) {
		// Partitions one response: findsters with a shared_with list go to Shared by me, those
		// whose share_info is both reviewed and accepted go to Shared with me, and the rest are
		// not shown.
		shared_with.clear();
		share_info.clear();
		for (RemoteFindster o : i) {
			if (o.shared_with != null) {
				shared_with.add(o);
			} else if (o.share_info != null && o.share_info.reviewed && o.share_info.accepted) {
				share_info.add(o);
			}
		}
		this.beacons_loaded = true;
		finish();
	}

	@Override
	public void onSharesLoadedError(Error e) {
		this.shared_with.clear();
		this.share_info.clear();
		callback.showError(ResourceUtils.getString(R.string.error), e.message());
		this.beacons_loaded = true;
		finish();
	}

	/**
	 * Flags are cleared and new lists set before both requests go out, so finish() waits for the
	 * two new answers and the earlier data is dropped.
	 */
	public synchronized void reload() {
		this.invites_loaded = false;
		this.beacons_loaded = false;
		this.invites = new ArrayList<>();
		this.shared_with = new ArrayList<>();
		this.share_info = new ArrayList<>();
		callback.startLoading();
		RestClient.instance().getInvites(this);
		RestClient.instance().getShares(this);
	}

	/**
	 * Called by each load callback; only the one arriving second, when both flags are set, ends
	 * the loading state and redraws everything. It shares the adapter's lock with reload().
	 */
	public synchronized void finish() {
		if (invites_loaded && beacons_loaded) {
			callback.finishLoading();
			notifyDataSetChanged();
		}
	}

	/**
	 * Closes a swipe row using the same findster id key that onBindViewHolder binds it with.
	 */
	public void closeSwipe(long findster_id) {
		viewBinderHelper.closeLayout(String.valueOf(findster_id));
	}

	/**
	 * Linear search of the Shared with me list only, by share id; returns null when nothing there
	 * matches.
	 */
	public RemoteFindster getSharedInfoItem(int share_id) {
		for (RemoteFindster rf : share_info) {
			if (rf.share_info.share_id == share_id) {
				return rf;
			}
		}
		return null;
	}
	/**
	 * Only the views for its own view type are looked up and the other fields stay null, so each
	 * bind method must be called only on a holder of the matching type.
	 */
	class ShareAdapterHolder extends RecyclerView.ViewHolder {

		protected TextView section;
		protected CircularImageView image;
		protected TextView title;
		protected TextView description;
		protected ImageButton accept;
		protected ImageButton reject;
		protected SwipeRevealLayout layout;
		protected CardView cardView;
		protected Button remove;
		private boolean animated = false;
		public ShareAdapterHolder(View v, int type) {
			super(v);

			if (type == TYPE_HEADER) {
				this.section = (TextView) v.findViewById(R.id.share_section_title);
			} else if (type == TYPE_ROW_INVITE) {
				this.image = (CircularImageView) v.findViewById(R.id.invite_card_image);
				this.title = (TextView) v.findViewById(R.id.invite_card_message);
				this.accept = (ImageButton) v.findViewById(R.id.invite_card_accept);
				this.reject = (ImageButton) v.findViewById(R.id.invite_card_reject);
			} else {
				this.cardView = (CardView) v.findViewById(R.id.share_shared_row_cardview);
				this.image = (CircularImageView) v.findViewById(R.id.share_shared_row_image);
				this.title = (TextView) v.findViewById(R.id.share_shared_row_title);
				this.description = (TextView) v.findViewById(R.id.share_shared_row_description);
				this.layout = (SwipeRevealLayout) v.findViewById(R.id.share_shared_row_layout);
				this.remove = (Button) v.findViewById(R.id.share_shared_row_remove);
				// Tints the remove button by multiplying its background with the pair background
				// color.
				this.remove.getBackground().setColorFilter(ResourceUtils.getColor(R.color.pair_background), PorterDuff.Mode.MULTIPLY);
			}
		}

		/**
		 * Tapping the card hands this findster to the listener's didSelectItem.
		 */
		public void bindBeacon(final RemoteFindster findster, final OnShareItemsLoaded callback) {
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.didSelectItem(findster);
				}
			});
		}

		/**
		 * Accept and reject both go through acceptInvite and differ only in the flag.
		 */
		public void bindInvite(final RemoteInvite i) {
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acceptInvite(i, true);
				}
			});
			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acceptInvite(i, false);
				}
			});
		}

		public void bindRemove(final RemoteFindster findster) {
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.removeShare(findster);
				}
			});
		}

		/**
		 * Plays the show_more animation on the first row at most once per holder; a recycled
		 * holder that has already played it will not play it again.
		 */
		public void showOptions(int pos) {

			if (pos == 0 && !animated) {
				Context context = Injector.getApplicationContext();
				Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.show_more);
				cardView.startAnimation(slideUp);
				animated = true;
			}
		}

	}

	/**
	 * Sends the answer to an invite off the main thread: progress is shown first, the request and
	 * an analytics event run in onExecute, and both result callbacks hide progress.
	 */
	private void acceptInvite(final RemoteInvite i, final boolean accepted) {
		if (callback != null) callback.showProgress();

		new SimpleAsyncTask<Void>(Injector.getApplicationContext(), null) {

			@Override
			protected Void onExecute() throws Exception {
				AnalyticsTrackers.getInstance().trackEvent("share", accepted ? "accept" : "reject", "request");
				RestClient.instance().acceptInvite(i, accepted);
				return null;
			}

			@Override
			protected void onPostExecuteSuccess(Void v) {
				if (callback != null) callback.hideProgress();
				// After a successful answer, a sync refresh is requested and all three lists are
				// fetched again.
				SyncUtils.TriggerRefresh();
				reload();
				AnalyticsTrackers.getInstance().trackEvent("share", accepted ? "accept" : "reject", "success");
			}

			@Override
			protected void onPostExecuteFailure(Exception e) {
				if (callback != null) {
					callback.hideProgress();
					callback.showError("Error accepting invite", e.getMessage());
				}
				// The failure event uses the exception message as its label in place of success.
				AnalyticsTrackers.getInstance().trackEvent("share", accepted ? "accept" : "reject", e.getMessage());
			}
		}.execute();
	}

	/**
	 * Builds the subtitle from the first user's name plus a count of the rest: 1 user gives
	 * "Shared with A.", 2 give "Shared with A and 1 other." and 3 give "Shared with A and 2
	 * others."; a null or empty list gives an empty string.
	 */
	private String getSharedByMeDescription(RemoteFindster f) {
		if (f.shared_with != null && f.shared_with.size() != 0) {
			String s = String.format("Shared with %s", f.shared_with.get(0).getName());
			int otherUsers = f.shared_with.size() - 1;
			if (otherUsers > 0) {
				s += String.format(" and %d other%s.", otherUsers, otherUsers > 1 ? "s" : "");
			} else {
				s += ".";
			}
			return s;
		}
		return "";
	}

	/**
	 * Implemented by the host screen to show loading, progress and errors and to handle row taps
	 * and removals.
	 */
	public interface OnShareItemsLoaded {
		public void startLoading();

		public void finishLoading();

		public void didSelectItem(RemoteFindster f);

		public void showProgress();

		public void showError(String error, String message);

		public void hideProgress();

		public void removeShare(RemoteFindster toRemove);
	}
}
