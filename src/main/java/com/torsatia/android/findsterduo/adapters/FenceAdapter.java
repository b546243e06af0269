/*
 * Lists the user's fences as swipeable cards. It takes the list from FenceDataManager and keeps it
 * in step through delete, update and reload. Each row shows the fence's name, type icon and an
 * enable switch. Flipping the switch writes the change back through the data manager and logs an
 * analytics event, while taps on the card or the revealed delete button go to
 * OnFenceActionListener. ViewBinderHelper tracks each row's swipe state by fence id, so closeSwipe
 * can shut a row given only the fence.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.manager.FenceDataManager;

import java.util.List;

import org.droidparts.Injector;

public class FenceAdapter extends RecyclerView.Adapter<FenceAdapter.FenceViewHolder> {
    private List<Fence> fenceList;
    private OnFenceActionListener mCallback;
    private FenceDataManager mFenceDataManager;
    private final ViewBinderHelper viewBinderHelper;

    public interface OnFenceActionListener {
        void inflatePreview(Fence fence);
        void onDeletePermission(Fence fence);
    }

    public FenceAdapter(Context context, OnFenceActionListener onFenceActionListener) {
        this.mFenceDataManager = Injector.getDependency(context, FenceDataManager.class);
        this.fenceList = mFenceDataManager.getFences();
        this.mCallback = onFenceActionListener;
        this.viewBinderHelper = new ViewBinderHelper();
        // Opening one row's swipe closes any other open row.
        this.viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public FenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fence_tab_row, parent, false);
        FenceViewHolder fenceViewHolder = new FenceViewHolder(view);
        return fenceViewHolder;
    }

    @Override
    public void onBindViewHolder(FenceViewHolder holder, int position) {
        Fence fence = fenceList.get(position);
        // Keyed by fence id, so a row's open or closed swipe state follows its fence across
        // recycled holders, and closeSwipe can find it by the same key.
        viewBinderHelper.bind(holder.mLayout, String.valueOf(fence.id));

        holder.mFenceName.setText(fence.getName());
        // This fires onCheckedChanged, which returns early because the switch then matches
        // fence.isEnable(), so binding never writes to the data manager.
        holder.mFenceEnable.setChecked(fence.isEnable());
        holder.mFenceIcon.setImageResource(fence.getType().iconSelected());

        holder.showOptions(position);
    }

    @Override
    public int getItemCount() {
        return fenceList.size();
    }

    public class FenceViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        /**
         * Kept per holder, so the hint animation plays at most once for each holder that is bound
         * at position 0.
         */
        private boolean animated = false;

        private SwipeRevealLayout mLayout;
        private CardView mCard;
        private ImageView mFenceIcon;
        private TextView mFenceName;
        private SwitchCompat mFenceEnable;
        private Button mDelete;

        private FenceViewHolder(View itemView) {
            super(itemView);
            mLayout = (SwipeRevealLayout) itemView.findViewById(R.id.fence_row_layout);
            mCard = (CardView) itemView.findViewById(R.id.fence_cardview);
            mFenceIcon = (ImageView) itemView.findViewById(R.id.fence_row_icon);
            mFenceName = (TextView) itemView.findViewById(R.id.fence_row_name);
            mFenceEnable = (SwitchCompat) itemView.findViewById(R.id.fence_row_switch);
            mDelete = (Button) itemView.findViewById(R.id.fence_row_delete);

            mDelete.setOnClickListener(this);
            mCard.setOnClickListener(this);
            mFenceEnable.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Position is NO_POSITION while the row is being removed or a layout is pending; the
            // event is dropped in that case.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                Fence fence = fenceList.get(position);
                if (fence.isEnable() == isChecked) { // not change value
                    return;
                }
                fence.setEnable(isChecked);
                // The boolean from update only selects the analytics label; the local fence keeps
                // the new enable state either way.
                boolean success = mFenceDataManager.update(fence);
                AnalyticsTrackers.getInstance().trackEvent("fence", "update", (success ? "success" : "failure"));
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                Fence fence = fenceList.get(position);
                // mCallback is used without a null check, so the listener passed to the
                // constructor must be non-null.
                if (v == mDelete) {
                    mCallback.onDeletePermission(fence);
                } else if (v == mCard) {
                    mCallback.inflatePreview(fence);
                }
            }
        }

        private void showOptions(int position) {
            if (position == 0 && !animated) {
                Animation anim = AnimationUtils.loadAnimation(Injector.getApplicationContext(), R.anim.show_more);
                mCard.startAnimation(anim);
                animated = true;
            }
        }
    }

    public synchronized void delete(Fence fence) {
        // The index is taken before removal, because notifyItemRemoved needs the old position; the
        // lookup uses Fence.equals.
        int position = fenceList.indexOf(fence);
        fenceList.remove(fence);
        notifyItemRemoved(position);
    }

    public synchronized void update(Fence fence) {
        int position = fenceList.indexOf(fence);
        // The fence must already be in the list, matched by equals; it is replaced in place at
        // that index.
        fenceList.set(position, fence);
        notifyItemChanged(position);
    }

    public void reload() {
        if (fenceList != null) {
            // Empties the current list before replacing it with a fresh one from the data manager,
            // then redraws every row.
            fenceList.clear();
        }
        fenceList = mFenceDataManager.getFences();
        super.notifyDataSetChanged();
    }

    public void closeSwipe(Fence fence) {
        // Uses the same fence-id key that onBindViewHolder gave to bind.
        viewBinderHelper.closeLayout(String.valueOf(fence.id));
    }
}
