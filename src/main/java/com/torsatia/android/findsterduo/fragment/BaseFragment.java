/*
 * Base fragment that inflates a subclass layout, injects views and reports each lifecycle step to
 * AnalyticsTrackers. It ties EventBus receiver registration either to the view's lifetime or to
 * the started state. Subclasses supply getLayoutId, screenName and trackScreenView, and pick the
 * registration window through enableReceiverOnCreateView. The host activity is cached in mActivity
 * when it is a BaseActivity.
 */
package com.torsatia.android.findsterduo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.interfaces.ChangeTitleListener;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

/**
 * This class provides a setup and functionality for any fragment
 * in this app.</br>
 * All custom fragment of similar nature should extend this class
 * e.g. RegisterFragment
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Simple name of the concrete subclass, because getClass is resolved at runtime.
     */
    protected final String TAG = getClass().getSimpleName();

    protected BaseActivity mActivity;
    protected ChangeTitleListener mChangeTitleListener;
    protected View mView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The screen view is reported on every attach, before the host activity is cached.
        if (trackScreenView()) {
            AnalyticsTrackers.getInstance().trackScreenView(screenName());
        }

        if (context instanceof BaseActivity) {
            mActivity = (BaseActivity) context;
        }

        // A null mActivity casts to null without throwing. A BaseActivity that does not implement
        // ChangeTitleListener throws, the exception is swallowed, and the field keeps its previous
        // value.
        try {
            mChangeTitleListener = (ChangeTitleListener) mActivity;
        } catch (ClassCastException e) {
        }

        AnalyticsTrackers.getInstance().notifyFragmentAttached(getActivity(), this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutId(), container, false);
        // Binds this fragment's annotated fields to views in the freshly inflated layout, so mView
        // must be inflated first.
        Injector.inject(mView, this);

        AnalyticsTrackers.getInstance().notifyFragmentCreated(getActivity(), this);

        // Registration works in pairs: true registers here and unregisters in onDestroyView, while
        // false registers in onStart and unregisters in onStop. The override must return the same
        // value for the fragment's whole life, or a registration is left without its matching
        // unregister.
        if (enableReceiverOnCreateView()) {
            EventBus.registerAnnotatedReceiver(this);
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!enableReceiverOnCreateView()) {
            EventBus.registerAnnotatedReceiver(this);
        }

        AnalyticsTrackers.getInstance().notifyFragmentStarted(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTrackers.getInstance().notifyFragmentResumed(getActivity(), this);
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsTrackers.getInstance().notifyFragmentPaused(getActivity(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!enableReceiverOnCreateView()) {
            EventBus.unregisterAnnotatedReceiver(this);
        }

        AnalyticsTrackers.getInstance().notifyFragmentStoped(getActivity(), this);
    }

    @Override
    public void onDestroyView() {
        if (enableReceiverOnCreateView()) {
            EventBus.unregisterAnnotatedReceiver(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        AnalyticsTrackers.getInstance().notifyFragmentDetached(getActivity(), this);
    }

    protected abstract int getLayoutId();

    public abstract String screenName();

    public abstract boolean trackScreenView();

    /**
     * This can be used for creating Receiver in onCreateView() instead of onStart().
     * Use this method when using state handling in receiver methods.
     * Override this method in Fragment class and return <code>true</code> if required.
     */
    public boolean enableReceiverOnCreateView() {
        return false;
    }

    /**
     * Display the progress widget
     */
    public void showProgress() {
        // Does nothing when the fragment is detached or its host is not a BaseActivity.
        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgress();
        }
    }

    /**
     * Hide the progress widget
     */
    public void hideProgress() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgress();
        }
    }

    /**
     * Null if the host was never a BaseActivity; the field is not cleared on detach.
     */
    public BaseActivity getBaseActivity() {
        return mActivity;
    }
}
