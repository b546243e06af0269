/*
 * Shows one-button alert dialogs on an Activity. The overloads taking resource ids, or omitting
 * the button or listener, resolve strings through ResourceUtils and delegate to the full
 * String-button form. That form and the two others each build an AlertDialog only when the
 * activity is non-null, not finishing and not destroyed, so calls on a closing screen show
 * nothing.
 */
package com.torsatia.android.findsterduo.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.torsatia.android.findsterduo.R;

public class ShowDialogUtil {
    /**
     * Private constructor, since the class holds only static methods.
     */
    private ShowDialogUtil() {}

    public static void showOkDialog(Activity context, String Title, String Msg) {
        // The default label is the app's R.string.button_ok; a null listener just dismisses the
        // dialog on tap.
        showOkDialog(context, Title, Msg, ResourceUtils.getString(R.string.button_ok), null);
    }

    public static void showOkDialog(Activity context, String Title, String Msg, String sButton) {
        showOkDialog(context, Title, Msg, sButton, null);
    }

    public static void showOkDialog(Activity context, int iTitle, int iMsg) {
        showOkDialog(context, ResourceUtils.getString(iTitle), ResourceUtils.getString(iMsg),
                ResourceUtils.getString(R.string.button_ok), null);
    }

    public static void showOkDialog(Activity context, int iTitle, int iMsg, int iButton) {
        showOkDialog(context, ResourceUtils.getString(iTitle),
                ResourceUtils.getString(iMsg), ResourceUtils.getString(iButton), null);
    }


    /**
     * Unlike the String-button form, this one labels the button with the platform's
     * android.R.string.ok.
     */
    public static void showOkDialog(Activity context, String Title, String Msg, DialogInterface.OnClickListener listener) {
        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(Title)
                    .setMessage(Msg)
                    .setPositiveButton(android.R.string.ok, listener).show();
        }
    }

    public static void showOkDialog(Activity context, String Title, String Msg, String sButton,
                                    DialogInterface.OnClickListener listener) {
        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(Title)
                    .setMessage(Msg)
                    .setPositiveButton(sButton, listener).show();
        }
    }

    public static void showOkDialog(Activity context, String Title, String Msg, boolean cancelable,
                                    DialogInterface.OnClickListener listener) {
        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // cancelable false keeps back presses and outside taps from closing the dialog,
            // leaving the button as the only way out.
            alertDialogBuilder.setTitle(Title)
                    .setMessage(Msg).setCancelable(cancelable)
                    .setPositiveButton(android.R.string.ok, listener).show();
        }
    }
}
