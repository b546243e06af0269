// Stand-in for rey5137 material's EditText: the served build is on the old support library.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText extends AppCompatEditText {
    public EditText(Context context, AttributeSet attrs) { super(context, attrs); }
}
