// Stand-in for rey5137 material's CheckBox: the served build is on the old support library.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBox extends AppCompatCheckBox {
    public CheckBox(Context context, AttributeSet attrs) { super(context, attrs); }
}
