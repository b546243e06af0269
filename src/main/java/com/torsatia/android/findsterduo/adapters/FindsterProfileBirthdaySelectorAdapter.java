/*
 * Offers a fixed list of 23 ages as birthday choices. Each entry is a Date that lies that far
 * before the moment the adapter was built, and each is labelled by its age relative to that same
 * moment. getIndexForDate maps a stored birthday back to a row using the same age thresholds that
 * getMessage uses for the labels. Tapping a row smooth-scrolls the RecyclerView to it, which
 * relies on parentRecycler having been captured in onAttachedToRecyclerView.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FindsterProfileBirthdaySelectorAdapter extends RecyclerView.Adapter<FindsterProfileBirthdaySelectorAdapter.FindsterProfileBirthdayViewHolder> {

    private List<Date> dates;
    /**
     * Fixed at construction; all labels and index lookups measure age against this instant, not
     * against the current time.
     */
    private Calendar today;
    private RecyclerView parentRecycler;

    public FindsterProfileBirthdaySelectorAdapter() {
        dates = new ArrayList<>();

        today = new GregorianCalendar();
        today.setTime(new Date());

        Calendar tmp = new GregorianCalendar();
        tmp.setTime(today.getTime());

        // Adding zero months leaves the date at now, so index 0 is the youngest choice, labelled
        // "0-6 Months".
        tmp.add(Calendar.MONTH, 0);
        dates.add(tmp.getTime());

        // Index 1 holds a date seven months before now.
        tmp.add(Calendar.MONTH, -7);
        dates.add(tmp.getTime());

        // The reset makes the yearly steps start from now rather than from seven months back. The
        // loop then fills index 2 with 1 year ago up to index 22 with 21 years ago, giving 23
        // entries in all.
        tmp.setTime(today.getTime());
        for (int i = 0; i < 21; i++) {
            tmp.add(Calendar.YEAR, -1);
            dates.add(tmp.getTime());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        parentRecycler = recyclerView;
    }

    @Override
    public FindsterProfileBirthdayViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.findster_profile_birthday_selector_row, parent, false);
        return new FindsterProfileBirthdayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FindsterProfileBirthdayViewHolder holder, int i) {
        String[] message = getMessage(dates.get(i));
        holder.year.setText(message[0]);
        holder.unit.setText(message[1]);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public Date getItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            return dates.get(position);
        }

        return null;
    }

    /**
     * Returns 0 for a null birthday. Otherwise it picks a row from the whole-year age: under 1
     * year picks 1 above six months and 0 otherwise; exactly 1 year picks 2; over 20 picks the
     * last row (22); and 2 to 20 years pick years + 1, so 5 years gives index 6, which holds the
     * date five years back.
     */
    public int getIndexForDate(Date birthday) {

        int index = 0;

        if (birthday == null) {
            return index;
        }

        Calendar tmp = new GregorianCalendar();
        tmp.setTime(birthday);

        int years = DateUtils.getDiffYears(tmp, today);

        if (years < 1) {
            int months = DateUtils.getDiffMonths(tmp, today);
            if (months > 6) {
                index = 1;
            }

        } else if (years == 1) {
            index = 2;

        } else if (years > 20) {
            index = getItemCount() - 1;
        } else {
            index = years + 1;
        }

        return index;
    }

    /**
     * Labels a date by its age against today with the same thresholds as getIndexForDate. For
     * example, 0 to 6 months gives "0-6" / "Months", 1 year gives "1" / "Year", more than 20 years
     * gives ">20" / "Years", and 5 years gives "5" / "Years".
     */
    private String[] getMessage(Date date) {

        Calendar tmp = new GregorianCalendar();
        tmp.setTime(date);

        String[] message;

        int diffYears = DateUtils.getDiffYears(tmp, today);
        if (diffYears < 1) {
            int diffMonths = DateUtils.getDiffMonths(tmp, today);
            if (diffMonths <= 6) {
                message = new String[]{"0-6", "Months"};
            } else {
                message = new String[]{"7-12", "Months"};
            }
        } else if (diffYears == 1) {
            message = new String[]{"1", "Year"};
        } else if (diffYears > 20) {
            message = new String[]{">20", "Years"};
        } else {
            message = new String[]{String.valueOf(diffYears), "Years"};
        }

        return message;
    }

    /**
     * Joins the two label parts with a space, for example "0-6 Months" or "5 Years".
     */
    public String getMessage(int i) {
        String[] message = getMessage(dates.get(i));
        return String.format("%s %s", message[0], message[1]);
    }

    public class FindsterProfileBirthdayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView year;
        TextView unit;

        private FindsterProfileBirthdayViewHolder(View itemView) {
            super(itemView);
            year = (TextView) itemView.findViewById(R.id.findster_profile_birthday_selector_year);
            unit = (TextView) itemView.findViewById(R.id.findster_profile_birthday_selector_unit);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // parentRecycler is only set once the adapter is attached, so this click needs the
            // adapter to have been attached to a RecyclerView.
            parentRecycler.smoothScrollToPosition(getAdapterPosition());
        }
    }
}
