/*
 * Displays the live status of a FindsterTask as a sliding text message above a ProgressView.
 * init() inflates the layout, then sets this class as the factory for the TextSwitcher and
 * installs slide-in-from-left and slide-out-to-right animations. updateProgress() is meant to be
 * called repeatedly: it switches the text only when the message differs, then sets the progress
 * bar and the check icon from the task state. makeView() builds the styled TextViews the switcher
 * alternates between.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;
import com.rey.material.widget.ProgressView;

import org.droidparts.Injector;

public class HomeCellTaskLayout extends CustomRevealLinearLayout implements ViewSwitcher.ViewFactory {


    private TextSwitcher messageTextView;
    private ProgressView progressView;

    public HomeCellTaskLayout(Context context) {
        super(context);
    }

    public HomeCellTaskLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    public HomeCellTaskLayout(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    protected void init(Context context) {
        // Inflation happens before super.init() here, so the layout's children already exist when
        // the parent hook runs.
        inflate(context, R.layout.home_cell_offline_sync, this);
        super.init(context);
        messageTextView = (TextSwitcher) findViewById(R.id.home_cell_offline_sync_textview);
        progressView = (ProgressView) findViewById(R.id.home_cell_offline_sync_progress);
        // The factory must be set before any setText. The switcher calls makeView() to create the
        // two children it swaps.
        messageTextView.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
        Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_right);

        messageTextView.setInAnimation(in);
        messageTextView.setOutAnimation(out);
    }

    public void updateProgress(final FindsterTask findsterTask) {
        // The message is compared against the shown child. When it differs, setText writes into
        // the hidden child and brings it into view, so the drawable changes below apply to the
        // view being shown.
        TextView text = (TextView) messageTextView.getCurrentView();
        String message = findsterTask.getMessage();
        if (!message.equals(text.getText())) {
            text = (TextView) messageTextView.getNextView();
            messageTextView.setText(message);
        }
        // WAITING and STARTED reset the bar to 0, start it and clear the icon. SYNCING maps the
        // task's 0–100 progress onto 0–1. COMPLETED fills the bar and adds a left check icon. Any
        // other state leaves the views unchanged.
        switch (findsterTask.getState()) {
            case WAITING:
            case STARTED:
                progressView.setProgress(0);
                progressView.start();
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case SYNCING:
                // A progress of 45 becomes 0.45.
                progressView.setProgress((float) findsterTask.getProgress() / 100f);
                break;
            case COMPLETED:
                progressView.setProgress(1);
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public View makeView() {
        // Each child is centred text at 18dip in dark gray using the avenir_next typeface. It has
        // an 8dp gap between the text and a compound drawable, such as the completion check.
        TextView t = new TextView(Injector.getApplicationContext());
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        t.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
        t.setCompoundDrawablePadding((int) Tools.convertDpToPixel(8));
        t.setTypeface(CustomTypeface.getInstance()
                .getTypeface("avenir_next"));
        return t;
    }
}
