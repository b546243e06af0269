/*
 * Keeps one History row per beacon and calendar day, stored as separate day, month and year
 * columns, and builds the day list for a horizontal date picker from them. createEntry refuses a
 * second row for a day that already has one, updateNumEntries rewrites the entry count of an
 * existing day, and deleteOldEntries removes rows for days before a cutoff. Dates arrive as
 * java.util.Date or Joda DateTime and are split into fields in the default time zone.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.helper.horizontalpicker.Day;
import com.torsatia.android.findsterduo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;
import org.joda.time.DateTime;

public class HistoryManager extends EntityManager<History> {

    public HistoryManager(Context context) {
        super(History.class, context);
    }

    public boolean createEntry(Beacon beacon, Date date) {
        if (beacon == null || date == null) {
            return false;
        }

        // Blocks duplicate rows for the same beacon and day; an existing day returns false, the
        // same as invalid input.
        if (getHistoryForDay(beacon, date) != null) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to store January as 1; generateHistoryDays
        // uses Joda's monthOfYear, which already starts at 1, so both paths query the same values.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        History history = new History(beacon, day, month, year);
        return super.create(history);
    }

    public History getHistoryForDay(Beacon beacon, int day, int month, int year) {
        if (beacon == null) {
            return null;
        }

        Where where = new Where("childpet", Is.EQUAL, beacon)
                .and("day", Is.EQUAL, day)
                .and("month", Is.EQUAL, month)
                .and("year", Is.EQUAL, year);

        // The count is checked first so that a day with no row returns null instead of calling
        // readFirst.
        Select<History> select = select().where(where);
        if (select.count() > 0) {
            return readFirst(select);
        }
        return null;
    }

    public History getHistoryForDay(Beacon beacon, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return getHistoryForDay(beacon, day, month, year);
    }

    /**
     * Walks back one day at a time from today, adding a Day flagged with whether a row exists. It
     * stops once size days with history are found or searchDepth days have been checked. For
     * example, size 2 and depth 7 with rows for today and three days ago give four entries: today
     * true, two days false, then three days ago true.
     */
    public ArrayList<Day> generateHistoryDays(Beacon beacon, int size, int searchDepth, boolean reverse) {
        if (beacon == null) {
            return new ArrayList<Day>();
        }

        int historySize = 0;
        ArrayList<Day> days = new ArrayList<Day>();
        for (int i = 0; i < searchDepth && historySize < size; i++) {
            DateTime date = new DateTime().minusDays(i);

            Where where = new Where("childpet", Is.EQUAL, beacon)
                    .and("day", Is.EQUAL, date.dayOfMonth().get())
                    .and("month", Is.EQUAL, date.monthOfYear().get())
                    .and("year", Is.EQUAL, date.year().get());

            Select<History> select = select().where(where);
            if (select.count() > 0) {
                History history = readFirst(select);
                days.add(new Day(date, true));
                historySize++;
            } else {
                days.add(new Day(date, false));
            }
        }

        // The list is built newest first; reverse copies it backwards so the oldest day comes
        // first.
        if (reverse) {
            ArrayList<Day> newDays = new ArrayList<Day>();
            for (int i = days.size()-1; i >= 0; i--) {
                newDays.add(days.get(i));
            }
            days = newDays;
        }
        return days;
    }

    public void updateNumEntries(Beacon beacon, Date date, int numEntries) {
        if (beacon == null || date == null) {
            return;
        }

        History history =  getHistoryForDay(beacon, date);
        if (history == null) {
            return;
        }

        // The updated flag is set only when the new count equals the stored one; a changed count
        // is saved without touching the flag.
        if (history.getNumEntries() == numEntries) {
            history.setUpdated(true);
        }
        history.setNumEntries(numEntries);
        super.update(history);
    }

    /**
     * A null cutoff falls back to DateUtils.getDate(-30). The day comparison is strict, so the
     * cutoff day itself survives: with a cutoff of month 3 day 5, a row for month 3 day 5 stays
     * and one for day 4 is deleted.
     */
    public boolean deleteOldEntries(Date date) {
        if (date == null) {
            date = DateUtils.getDate(-30);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        // A row is older when its year is lower, or same year with a lower month, or same year
        // and month with a lower day.
        Where where = new Where("year", Is.LESS, year)
                .or(new Where("year", Is.EQUAL, year).and("month", Is.LESS, month))
                .or(new Where("year", Is.EQUAL, year).and("month", Is.EQUAL, month)
                        .and("day", Is.LESS, day));

        ArrayList<History> history = (ArrayList<History>) readAll(select().where(where));
        return super.delete(history) > 0;
    }

}
