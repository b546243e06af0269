// Stand-in for jzxiang's TimePickerDialog: no registry here serves it (and it is on the old support library).
package com.jzxiang.pickerview.data;

public enum Type { HOURS_MINS }
