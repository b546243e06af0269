// Stand-in for savvi's rangedatepicker CalendarPickerView: no registry here serves it.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The platform calendar; in MULTIPLE mode each picked day is added to, or taken off, the selection. */
public class CalendarPickerView extends CalendarView {
    public enum SelectionMode { SINGLE, MULTIPLE }

    private final List<Date> mSelected = new ArrayList<>();
    private SelectionMode mMode = SelectionMode.SINGLE;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDateChangeListener((view, year, month, day) -> {
            Date date = new GregorianCalendar(year, month, day).getTime();
            if (mMode == SelectionMode.SINGLE) mSelected.clear();
            if (!mSelected.remove(date)) mSelected.add(date);
        });
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        mSelected.clear();
        setMinDate(minDate.getTime());
        setMaxDate(maxDate.getTime());
        return new FluentInitializer();
    }

    public List<Date> getSelectedDates() { return mSelected; }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            mMode = mode;
            return this;
        }
    }
}
