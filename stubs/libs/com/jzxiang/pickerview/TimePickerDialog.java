// Stand-in for jzxiang's TimePickerDialog: no registry here serves it (and it is on the old support library).
package com.jzxiang.pickerview;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/** Hours and minutes on the platform TimePicker; the wheel look (texts, size, colour) is not kept. */
public class TimePickerDialog extends DialogFragment {
    private OnDateSetListener mCallBack;
    private String mTitle, mCancel, mSure;
    private long mMillis = System.currentTimeMillis();

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mMillis);
        TimePicker picker = new TimePicker(requireContext());
        picker.setIs24HourView(true);
        picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(c.get(Calendar.MINUTE));
        return new AlertDialog.Builder(requireContext()).setTitle(mTitle).setView(picker)
                .setNegativeButton(mCancel, null)
                .setPositiveButton(mSure, (d, w) -> {
                    c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                    c.set(Calendar.MINUTE, picker.getCurrentMinute());
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    if (mCallBack != null) mCallBack.onDateSet(this, c.getTimeInMillis());
                }).create();
    }

    public static class Builder {
        private final TimePickerDialog mDialog = new TimePickerDialog();

        public Builder setCallBack(OnDateSetListener listener) { mDialog.mCallBack = listener; return this; }

        public Builder setCancelStringId(String text) { mDialog.mCancel = text; return this; }

        public Builder setSureStringId(String text) { mDialog.mSure = text; return this; }

        public Builder setTitleStringId(String text) { mDialog.mTitle = text; return this; }

        public Builder setCurrentMillseconds(long millis) { mDialog.mMillis = millis; return this; }

        /**
         * setType and the wheel-look setters below ignore their argument here. In the library's
         * dialog they choose the wheel columns and style the wheels.
         */
        public Builder setType(Type type) { return this; }

        public Builder setHourText(String text) { return this; }

        public Builder setMinuteText(String text) { return this; }

        public Builder setCyclic(boolean cyclic) { return this; }

        public Builder setWheelItemTextSize(int size) { return this; }

        public Builder setThemeColor(int color) { return this; }

        public TimePickerDialog build() { return mDialog; }
    }
}
