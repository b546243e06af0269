/*
 * Puts a FindsterImageRecyclerView between previous and next buttons to form a spinner-like beacon
 * picker. init must run before set or onItemSelected, because they use the buttons that init looks
 * up. The recycler view reports selections back here, and this class forwards them to its own
 * listener and updates the arrows. The arrows appear only when there are more beacons than
 * itemsToShow, and one of them hides at either end of the list.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.interfaces.FindsterImageSelectedListener;

import java.util.List;

/**
 * View of a Findster Picker which behave similar to a Spinner. The picker shows images and
 * allows the user to move it left and right just clicking
 *
 * @see FindsterImageSelectedListener
 */

public class FindsterImagePicker extends LinearLayout implements FindsterImageSelectedListener,
        View.OnClickListener {

    private ImageView prevImage;
    private ImageView nextImage;
    private FindsterImageRecyclerView recyclerView;
    private FindsterImageSelectedListener listener;

    /**
     * Number of beacons that fit without paging. At or below this count both arrows stay hidden.
     */
    private int itemsToShow;

    public FindsterImagePicker(Context context) {
        super(context);
    }

    public FindsterImagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindsterImagePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The recycler view is configured only on the first call. It uses orientation 0, which is
     * LinearLayoutManager.HORIZONTAL, and receives the item count.
     */
    public void init(int items) {
        inflate(getContext(), R.layout.findster_picker, this);
        if (recyclerView == null) {
            recyclerView = findViewById(R.id.findster_picker_list);
            recyclerView.setListener(this);
            recyclerView.init(getContext(), 0, items);
        }
        prevImage = findViewById(R.id.findster_picker_prev);
        prevImage.setOnClickListener(this);
        nextImage = findViewById(R.id.findster_picker_next);
        nextImage.setOnClickListener(this);
        itemsToShow = items;
    }

    @Override
    public boolean post(Runnable action) {
        return recyclerView.post(action);
    }

    @Override
    public void onItemSelected(Beacon beacon, int position) {
        if (listener != null) {
            listener.onItemSelected(beacon, position);
        }
        // Example with itemsToShow 3 and 5 beacons: position 0 hides prev and shows next, position
        // 4 shows prev and hides next, and positions 1 to 3 show both.
        if (getSize() > itemsToShow) {
            prevImage.setVisibility(position <= 0 ? INVISIBLE : VISIBLE);
            nextImage.setVisibility(position < getSize() - 1 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == prevImage) {
            recyclerView.selectPrev();
        } else if (v == nextImage) {
            recyclerView.selectNext();
        }
    }

    public FindsterImagePicker setListener(FindsterImageSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * A null list is ignored, leaving the current items and arrows as they are.
     */
    public void set(List<Beacon> beaconList) {
        if (beaconList == null) {
            return;
        }

        if (beaconList.size() > itemsToShow) {
            prevImage.setVisibility(VISIBLE);
            nextImage.setVisibility(VISIBLE);
        } else {
            prevImage.setVisibility(INVISIBLE);
            nextImage.setVisibility(INVISIBLE);
        }

        if (recyclerView != null) {
            recyclerView.setItems(beaconList);
        }
    }

    /**
     * Returns -1 while the recycler view or its adapter is missing. The adapter is attached only
     * after the recycler view's posted setup has run.
     */
    public int getSize() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            return recyclerView.getAdapter().getItemCount();
        } else {
            return -1;
        }
    }

    public void selectItem(int position) {
        if (recyclerView != null) {
            recyclerView.setItemSelected(position);
        }
    }

    public void updateItem(Beacon beacon) {
        if (recyclerView != null) {
            recyclerView.updateItem(beacon);
        }
    }

    public Beacon getItem(int adapterPosition) {
        if (recyclerView != null) {
            return recyclerView.getItem(adapterPosition);
        }
        return null;
    }

}
