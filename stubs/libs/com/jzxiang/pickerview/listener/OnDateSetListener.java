// Stand-in for jzxiang's TimePickerDialog: no registry here serves it (and it is on the old support library).
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
