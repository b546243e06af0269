/*
 * Developer tool that writes synthetic history for a chosen set of owned beacons across chosen
 * calendar days, then triggers a sync. The UI collects the inputs: beacon selection in a
 * horizontal list, days in a multi-select calendar, a start time from a time picker, a duration in
 * minutes and a paws value. The start button runs the generation on a separate thread while a
 * progress indicator shows, and the worker hides it again on the UI thread. For each beacon and
 * each day it creates one entry per minute, from the start time for the given number of minutes.
 */
package com.torsatia.android.findsterduo.activity.dev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class FakeDataGeneratorActivity extends BaseActivity implements Runnable, View.OnClickListener, OnDateSetListener {
    @InjectView(id = R.id.fake_data_generator_list) RecyclerView mRecyclerView;
    @InjectView(id = R.id.fake_data_generator_calendar) CalendarPickerView mCalendar;

    @InjectView(id = R.id.fake_data_generator_start_hour_textview, click = true) TextView mStartHourTextView;
    @InjectView(id = R.id.fake_data_generator_minutes_edittext) EditText mMinutesEditText;
    @InjectView(id = R.id.fake_data_generator_paws_edittext) EditText mPawsEditText;

    @InjectDependency BeaconDataManager beaconDataManager;
    @InjectDependency HistoryManager historyManager;
    @InjectDependency HistoryEntryManager historyEntryManager;

    private Date startHour;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fake_data_generator);
        showBackButton();
        changeTitle(screenName());

        // MULTIPLE mode lets several days be picked, and each picked day gets its own block of
        // entries in run.
        mCalendar
                .init(DateUtils.getDate(-100), DateUtils.getDate(1))
                .inMode(CalendarPickerView.SelectionMode.MULTIPLE);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator mItemAnimator = new DefaultItemAnimator();
        // Change animations are off, so rebinding a row after a tap swaps its border colour
        // directly instead of cross-fading.
        mItemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(mItemAnimator);
        mRecyclerView.setAdapter(new FindsterSelectorAdapter());

        ((Button) findViewById(R.id.fake_data_generator_start_button)).setOnClickListener(view -> {
            // The worker thread is started before the progress indicator shows; the worker hides
            // it when it finishes.
            start();
            showProgress();
        });

        startHour = new Date();
        // Reuses the picker callback with no dialog to set both startHour and the label to the
        // current time.
        onDateSet(null, startHour.getTime());

        // These defaults match the fallbacks in run, so untouched fields and unparsable fields
        // give the same result.
        mPawsEditText.setText("100");
        mMinutesEditText.setText("60");
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean trackScreenView () {
        return false;
    }

    @Override
    public String screenName () {
        return "Entries Generator";
    }

    @Override
    public void onClick (View view) {
        if (view == mStartHourTextView) {
            TimePickerDialog mDialogHourMinutes = new TimePickerDialog.Builder()
                    .setCallBack(this)
                    .setCancelStringId("Cancel")
                    .setSureStringId("Change")
                    .setTitleStringId("Start Hour")
                    .setMinuteText("")
                    .setHourText("")
                    .setCyclic(true)
                    .setWheelItemTextSize(20)
                    .setCurrentMillseconds(startHour.getTime())
                    .setType(Type.HOURS_MINS)
                    .setThemeColor(ResourceUtils.getColor(R.color.colorPrimary))
                    .build();
            mDialogHourMinutes.show(getSupportFragmentManager(), "hour_minutes");
        }
    }

    @Override
    public void onDateSet (TimePickerDialog timePickerView, long millseconds) {
        // The full timestamp is kept, but run uses only its hour and minute.
        startHour = new Date(millseconds);

        long[] hourMin = DateUtils.getHourMinFromTime(millseconds);
        mStartHourTextView.setText(String.format("%02d:%02d", hourMin[0], hourMin[1]));
    }

    private void start () {
        new Thread(this, "fake_data_generator").start();
    }

    @Override
    public void run () {
        // This is the adapter's own selection list, toggled by row taps. An empty selection or no
        // selected dates produces no entries, but the sync trigger and hideProgress still run.
        List<Beacon> beaconList = ((FindsterSelectorAdapter) mRecyclerView.getAdapter()).getSelectedItens();
        List<Date> dateList = mCalendar.getSelectedDates();
        int paws = 100, minutes = 60;

        try {
            // The values are parsed in order, so a parse failure keeps defaults only from that
            // point on. For example, paws "50" with minutes "abc" gives paws 50 and minutes 60,
            // while bad paws leaves both at 100 and 60.
            paws = Integer.parseInt(mPawsEditText.getText().toString());
            minutes = Integer.parseInt(mMinutesEditText.getText().toString());
        } catch (NumberFormatException ignore) {
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startHour);

        // start hour as MS from zero
        long startHour = ((calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE)) * 60 * 1000;

        long oneMinute = 60 * 1000;

        for (Beacon beacon : beaconList) {
            for (Date itemDate : dateList) {
                // The time-of-day offset is added to each selected date's own timestamp.
                long startTime = itemDate.getTime() + startHour;
                // With minutes 60, the loop below writes 60 entries at start, start+1 min, up to
                // start+59 min. Zero or negative minutes write none. The product uses int
                // arithmetic, so values above 35791 minutes wrap around.
                long endTime = startTime + (minutes * 60 * 1000);

                while (startTime < endTime) {
                    Date date = new Date(startTime);

                    historyManager.createEntry(beacon, date);
                    // The fourth argument is 1 whenever paws is positive and 0 otherwise.
                    historyEntryManager.addEntry(beacon, date, paws, paws > 0 ? 1 : 0, false);
                    startTime += oneMinute;
                }
            }
        }

        // Sync is triggered once, after all entries for every beacon and date are written.
        SyncUtils.TriggerRefresh();

        // hideProgress touches views, so it is posted to the UI thread from this worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                hideProgress();
            }
        });
    }

    public static void start (Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, FakeDataGeneratorActivity.class);
        context.startActivity(intent);
    }

    /**
     * Adapter
     */

    private class FindsterSelectorAdapter extends RecyclerView.Adapter<FindsterSelectorAdapter.FindsterSelectorViewHolder> {
        private List<Beacon> beaconList;
        private List<Beacon> selectedBeaconList;

        public FindsterSelectorAdapter () {
            // The beacon list is loaded once, so the constructor needs beaconDataManager to be
            // injected already when onCreate sets the adapter.
            this.beaconList = beaconDataManager.getBeaconsOwnedByMe();
            this.selectedBeaconList = new ArrayList<>();
        }

        @Override
        public FindsterSelectorViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.findster_sample_row, parent, false);
            return new FindsterSelectorViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder (FindsterSelectorViewHolder holder, int position) {
            Beacon beacon = beaconList.get(position);

            holder.text.setText(beacon.getName());

            // When the beacon has no image path, Picasso gets a null file and the type's avatar
            // placeholder is shown.
            Picasso.with(Injector.getApplicationContext())
                    .load(beacon.getImagePath() != null ? new File(beacon.getImagePath()) : null)
                    .fit()
                    .centerCrop()
                    .placeholder(beacon.getType().avatar())
                    .into(holder.image);


            // Selection is shown only through the border: the beacon's own colour when selected,
            // gray otherwise.
            if (selectedBeaconList.contains(beacon)) {
                holder.image.setBorderColor(beacon.getColorInt());
            } else {
                holder.image.setBorderColor(ResourceUtils.getColor(R.color.gray));
            }
        }

        @Override
        public int getItemCount () {
            return beaconList.size();
        }

        private List<Beacon> getSelectedItens() {
            return selectedBeaconList;
        }

        class FindsterSelectorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private CircularImageView image;
            private TextView text;

            private FindsterSelectorViewHolder (View itemView) {
                super(itemView);

                image = (CircularImageView) itemView.findViewById(R.id.findster_sample_row_image);
                text = (TextView) itemView.findViewById(R.id.findster_sample_row_text);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick (View view) {
                // getAdapterPosition can be NO_POSITION during layout changes; such taps are
                // ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Beacon beacon = beaconList.get(getAdapterPosition());

                // Each tap toggles membership, and the list never holds the same beacon twice
                // because add happens only when contains is false.
                if (selectedBeaconList.contains(beacon)) {
                    selectedBeaconList.remove(beacon);
                } else {
                    selectedBeaconList.add(beacon);
                }

                // Rebinds just this row so onBindViewHolder redraws its border for the new state.
                notifyItemChanged(getAdapterPosition());
            }
        }
    }
}
