/*
 * A LinearLayout that makes its RadioCheckable children act as one group, allowing one checked
 * child or, when enabled, several. A pass-through hierarchy listener gives each such child an id,
 * attaches the shared CheckedStateTracker to it and stores it in an id-to-view map, then forwards
 * the event to any listener the caller set. When a child reports a change, the tracker unchecks
 * the others in single-choice mode, updates the list of checked ids and notifies the group
 * listener. Check changes made by the group itself run with a guard flag set, so the tracker
 * ignores the callbacks they cause.
 */
package com.torsatia.android.findsterduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.interfaces.RadioCheckable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRadioGroup extends LinearLayout {

    /**
     * Called with this group, the child view, its new state and its id each time the group records
     * a checked state.
     */
    public interface OnCheckedChangeListener{
        void onCheckedChanged(View group, View checkView, boolean isChecked, int checkId);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;
    private PassThroughHierarchyChangeListener mPassThroughListener;
    private RadioCheckable.OnCheckedChangeListener mChildOnCheckedChangeListener;

    private boolean mAllowMultipleChoice = false;
    /**
     * Ids of the checked children in the order they were checked; in single-choice mode the
     * tracker leaves at most one id here.
     */
    private List<Integer> mCheckedIdList = new ArrayList<>();
    /**
     * True while this group itself calls setChecked on a child, so CheckedStateTracker skips the
     * callback that call triggers instead of recursing.
     */
    private boolean mProtectFromCheckedChange = false;
    /**
     * Children keyed by id, filled when they are added and read to find the view for an id.
     */
    private HashMap<Integer, View> mChildViewsMap = new HashMap<>();

    public CustomRadioGroup(Context context) {
        super(context);
        init();
    }

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomRadioGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    
    /**
     * Installs the pass-through listener through super because this class's
     * setOnHierarchyChangeListener override only stores the caller's listener inside it.
     */
    private void init() {
        mChildOnCheckedChangeListener  = new CheckedStateTracker();
        mPassThroughListener = new PassThroughHierarchyChangeListener();
        super.setOnHierarchyChangeListener(mPassThroughListener);
    }

    /**
     * The hierarchy listener runs inside super.addView, so by this point the child already has an
     * id, is in the map and has the tracker attached. A child added checked is unchecked when
     * single choice already has a checked id, otherwise recorded as checked; e.g. adding a checked
     * button while id 5 is checked in single mode leaves only 5 checked.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (child instanceof RadioCheckable){
            RadioCheckable checkable = (RadioCheckable) child;
            if (!checkable.isChecked()) return;
            // In single choice mode a newly added checked child is unchecked if another one is already checked
            if (!mAllowMultipleChoice && !mCheckedIdList.isEmpty())
                setCheckedStateForView(child.getId(), false);
            else
                setCheckedId(child.getId(), true);
        }
    }

    /**
     * Adds or removes the id only when that changes the list, so duplicates never appear, yet
     * notifies the listener on every call; the view passed is null if the id is not in the map.
     */
    private void setCheckedId(Integer id, boolean isChecked) {
        if (isChecked && !mCheckedIdList.contains(id)) mCheckedIdList.add(id);
        else if (!isChecked && mCheckedIdList.contains(id)) mCheckedIdList.remove(id);

        if (mOnCheckedChangeListener != null)
            mOnCheckedChangeListener.onCheckedChanged(this, mChildViewsMap.get(id), isChecked, id);
    }

    /**
     * Accepts only LinearLayout params, matching what generateLayoutParams creates.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LinearLayout.LayoutParams;
    }

    /**
     * Returns the live internal list, so changes made by the caller alter the group's state.
     */
    public List<Integer> getCheckedIdList() {
        return mCheckedIdList;
    }

    public CustomRadioButton getRadioButton(int id){
        return (CustomRadioButton) mChildViewsMap.get(id);
    }

    /**
     * Looks up the view in the map and falls back to findViewById, caching the result even when it
     * is null. The state is set under the guard flag so the tracker does not handle this change.
     */
    private void setCheckedStateForView(int id, boolean checked) {
        View checkedView = mChildViewsMap.get(id);
        if (checkedView == null) {
            checkedView = findViewById(id);
            mChildViewsMap.put(id, checkedView);
        }
        if (checkedView instanceof RadioCheckable) {
            mProtectFromCheckedChange = true;
            ((RadioCheckable) checkedView).setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }

    /**
     * Reads the state from the view itself, not from the checked id list; ids not in the map count
     * as unchecked.
     */
    private boolean isChecked(int id){
        View checkedView = mChildViewsMap.get(id);
        if (checkedView instanceof RadioCheckable){
                return ((RadioCheckable) checkedView).isChecked();
        }
        return false;
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }
    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return mOnCheckedChangeListener;
    }
    public void allowMultipleChoice(boolean allowMultipleChoice){
        this.mAllowMultipleChoice = allowMultipleChoice;
    }

    /**
     * Does the group's bookkeeping for direct RadioCheckable children first, then forwards each
     * add or remove event to the caller's listener.
     */
    private class PassThroughHierarchyChangeListener
            implements ViewGroup.OnHierarchyChangeListener {

        private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener;

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (parent == CustomRadioGroup.this && child instanceof RadioCheckable) {
                int id = child.getId();
                // An id is needed because the map, the checked list and findViewById all key on
                // it.
                if (id == View.NO_ID) {
                    id = View.generateViewId();
                    child.setId(id);
                }
                ((RadioCheckable) child).addOnCheckChangeListener(mChildOnCheckedChangeListener);
                mChildViewsMap.put(id, child);
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == CustomRadioGroup.this && child instanceof RadioCheckable) {
                ((RadioCheckable) child).removeOnCheckChangeListener(mChildOnCheckedChangeListener);
            }
            // Runs for every removed child; removing a key that is not in the map does nothing.
            mChildViewsMap.remove(Integer.valueOf(child.getId()));

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
            }
        }
    }

    /**
     * Keeps the pass-through listener installed and stores the caller's listener inside it so both
     * run.
     */
    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener) {
        mPassThroughListener.mOnHierarchyChangeListener = onHierarchyChangeListener;
    }


    private class CheckedStateTracker implements RadioCheckable.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            // Ignores changes this group made itself through setCheckedStateForView.
            if (mProtectFromCheckedChange) return;

            int id = view.getId();
            // In single-choice mode every previously checked child is unchecked and the list
            // emptied before the new state is applied; e.g. with 3 checked, checking 7 unchecks 3
            // and leaves the list as [7].
            if (!mAllowMultipleChoice){
                for (Integer checkedId : mCheckedIdList)
                    setCheckedStateForView(checkedId, false);
                mCheckedIdList.clear();
            }
            // Reapplies the reported state to the view under the guard, then records it and
            // notifies the group listener.
            setCheckedStateForView(id, isChecked);
            setCheckedId(id, isChecked);
        }
    }
}
