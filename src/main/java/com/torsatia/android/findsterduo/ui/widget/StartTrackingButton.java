/*
 * A ViewAnimator that inflates its child views from a layout and shows one of them per State,
 * enabling or disabling itself to match.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.torsatia.android.findsterduo.R;
import com.rey.material.widget.ProgressView;

public class StartTrackingButton extends ViewAnimator {

    /**
     * Each state pairs a child index of the inflated layout with whether the button is enabled;
     * both starting states show child 1 while disabled.
     */
    public enum State{
        ACTIVITY(0, true),
        TRACKING(2, true),
        STARTING_ACTIVITY(1, false),
        STARTING_TRACKING(1, false),
        STARTING_TRACKING_DISABLE(3, true),
        STARTING_ACTIVITY_DISABLE(4, true);

        public boolean isStateEnable() {
            return enable;
        }

        public int getChildView() {
            return child_view;
        }

        private final int child_view;
        private final boolean enable;

        State(int child_view, boolean enable){
            this.child_view = child_view;
            this.enable = enable;
        }
    }
    private State currentState;


    public StartTrackingButton(Context context) {
        super(context);
        init();
    }

    public StartTrackingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.tracking_button, this, true);
        ((ProgressView)findViewById(R.id.tracking_button_communicating_progress)).start();
        // Gives the layout preview a visible state.
        if (isInEditMode()) setCurrentState(State.ACTIVITY);
    }

    public void setCurrentState(State state){
        // Repeated states are ignored; the first call always applies because currentState starts
        // null.
        if(state == currentState) return;
        setEnabled(state.isStateEnable());
        setDisplayedChild(state.getChildView());

        currentState = state;
    }

    /**
     * Maps 0 to TRACKING and any other value to ACTIVITY.
     */
    public void setCurrentState(int trackingState){
        if(trackingState == 0) setCurrentState(State.TRACKING);
        else  setCurrentState(State.ACTIVITY);
    }
}
