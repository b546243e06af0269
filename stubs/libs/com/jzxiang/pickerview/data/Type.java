// Stand-in for jzxiang's TimePickerDialog: the served build is on the old support library.
package com.jzxiang.pickerview.data;

public enum Type { HOURS_MINS }
