/*
 * Runs a multi-step care questionnaire in a ViewFlipper. The start button hides the intro and
 * opens InfoActivity for each owned beacon that is missing breed, gender, weight, birthday or
 * type, and the next button advances one page at a time. On the last page it swaps the questions
 * for a loading view, and complete() reads every checkbox, radio button and the seek bar into a
 * RemoteCareQuestions sent through RestClient. The fragment itself is the REST callback, and both
 * success and error notify the listener given to newInstance, so the host moves on once the
 * request ends.
 */
package com.torsatia.android.findsterduo.fragment.care;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.InfoActivity;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteCareQuestions;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.interfaces.OnCareQuestionsCreatedListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class QuestionsFragment extends BaseFragment implements View.OnClickListener, OnCareQuestionsCreatedListener {

    /**
     * Seven labels under the question 3 seek bar, indexed like its progress. They are filled in
     * initView after the listener is attached, and that listener reads them to highlight the
     * selected label.
     */
    private TextView[] mSeekBarValues;

    /**
     * Set only through newInstance and not placed in the fragment arguments. It may be null, and
     * then finishing the request notifies no one.
     */
    private OnCareQuestionsFinishedListener mOnCareQuestionsFinishedListener;

    @InjectView(id = R.id.care_questions_loading_layout)
    LoadingLinearLayout mLoadingLayout;
    @InjectView(id = R.id.care_questions_viewflipper)
    ViewFlipper mViewFlipper;
    @InjectView(id = R.id.care_questions_index_selected)
    TextView mIndexTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView uses the injected views, so it runs only after the base class has returned the
        // view.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        initView(view);

        return view;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.care_questions);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.care_questions_start_button) {
            mView.findViewById(R.id.care_questions_intro_layout).setVisibility(View.GONE);

            // Each owned beacon with any missing profile field gets its own InfoActivity.start
            // call, so several incomplete beacons start several activities in turn.
            final BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
            for (Beacon beacon : beaconDataManager.getBeaconsOwnedByMe()) {
                if (beacon.getBreed() == null || beacon.getGender() == null ||
                        beacon.getWeight() == 0 || beacon.getBirthday() == null || beacon.getType() == null) {
                    InfoActivity.start(getActivity(), beacon);
                }
            }
        } else if (v.getId() == R.id.care_questions_next_button) {
            // The displayed child is zero-based while the label is one-based: on page 0, next is
            // 1, so the flipper shows child 1 and the label reads 2.
            final int next = mViewFlipper.getDisplayedChild() + 1;

            // When the current page is the last one, next equals the child count, so the answers
            // are submitted instead of advancing.
            if (next < mViewFlipper.getChildCount()) {
                mViewFlipper.setDisplayedChild(next);
                mIndexTextView.setText(String.valueOf(next + 1));
            } else {
                mView.findViewById(R.id.care_questions_questions_layout).setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);

                complete();
            }
        }
    }

    @Override
    public void onCareQuestionsCreatedSuccess(RemoteCareQuestions careQuestions) {
        // Success and error are handled the same way: the returned questions are not inspected and
        // the flow simply ends.
        if (this.mOnCareQuestionsFinishedListener != null) {
            mOnCareQuestionsFinishedListener.onCareQuestionsFinished();
        }
    }

    @Override
    public void onCareQuestionsCreatedError(RemoteCareQuestions careQuestions,
            com.torsatia.android.findsterduo.network.Error error) {
        if (this.mOnCareQuestionsFinishedListener != null) {
            mOnCareQuestionsFinishedListener.onCareQuestionsFinished();
        }
    }

    private void initView(View view) {
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left));
        // Starts on the first page so that the counters set below read 1 out of the total child
        // count.
        mViewFlipper.setDisplayedChild(0);

        view.findViewById(R.id.care_questions_start_button).setOnClickListener(this);
        view.findViewById(R.id.care_questions_next_button).setOnClickListener(this);
        mIndexTextView.setText(String.valueOf(mViewFlipper.getDisplayedChild() + 1));
        final TextView textView = (TextView) view.findViewById(R.id.care_questions_index_all);
        textView.setText(String.valueOf(mViewFlipper.getChildCount()));

        final TextView txtQuestion3 = (TextView)view.findViewById(R.id.care_questions_3_description);
        final Preferences preferences = new Preferences();
        // The question 3 text is a format string that receives the abbreviation of the user's
        // weight unit.
        txtQuestion3.setText(String.format(getString(R.string.care_questions_3_description),
                preferences.getWeightUnit().getAbbreviation()));
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.care_questions_3_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress i highlights label i in the care orange color and greys all others, so
                // progress 2 colours only the third label.
                for (int i = 0; i < mSeekBarValues.length; ++i) {
                    mSeekBarValues[i].setTextColor(i == progress ? ResourceUtils.getColor(R.color.care_orange) : ColorUtils.colorToInt("#C9C9C9"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSeekBarValues = new TextView[7];
        mSeekBarValues[0] = (TextView) view.findViewById(R.id.care_questions_3_resp1);
        mSeekBarValues[1] = (TextView) view.findViewById(R.id.care_questions_3_resp2);
        mSeekBarValues[2] = (TextView) view.findViewById(R.id.care_questions_3_resp3);
        mSeekBarValues[3] = (TextView) view.findViewById(R.id.care_questions_3_resp4);
        mSeekBarValues[4] = (TextView) view.findViewById(R.id.care_questions_3_resp5);
        mSeekBarValues[5] = (TextView) view.findViewById(R.id.care_questions_3_resp6);
        mSeekBarValues[6] = (TextView) view.findViewById(R.id.care_questions_3_resp7);

        // The listener fires only on a change, so the first label is coloured by hand for the
        // initial progress of 0.
        seekBar.setProgress(0);
        mSeekBarValues[0].setTextColor(ResourceUtils.getColor(R.color.care_orange));
    }

    /**
     * Reads answers straight from the views in mView, so the full layout must still be inflated
     * even though the questions layout is hidden. The result arrives later through
     * onCareQuestionsCreatedSuccess or onCareQuestionsCreatedError.
     */
    public void complete() {

        mLoadingLayout.startProgress();

        final RemoteCareQuestions careQuestions = new RemoteCareQuestions();

        CheckBox[] checkboxes = new CheckBox[5];
        checkboxes[0] = (CheckBox) mView.findViewById(R.id.care_questions_1_resp1);
        checkboxes[1] = (CheckBox) mView.findViewById(R.id.care_questions_1_resp2);
        checkboxes[2] = (CheckBox) mView.findViewById(R.id.care_questions_1_resp3);
        checkboxes[3] = (CheckBox) mView.findViewById(R.id.care_questions_1_resp4);
        checkboxes[4] = (CheckBox) mView.findViewById(R.id.care_questions_1_resp5);

        // Answer codes line up by index with the checkboxes above. Every checked box adds its code
        // in this order, so zero to five motivations can be sent.
        String[] answers = {"health", "behavior", "nutrition", "care", "training"};
        for (int i = 0; i < answers.length; ++i) {
            if (checkboxes[i].isChecked()) {
                careQuestions.motivation.add(answers[i]);
            }
        }

        RadioButton[] radioButtons = new RadioButton[4];
        radioButtons[0] = (RadioButton) mView.findViewById(R.id.care_questions_2_resp1);
        radioButtons[1] = (RadioButton) mView.findViewById(R.id.care_questions_2_resp2);
        radioButtons[2] = (RadioButton) mView.findViewById(R.id.care_questions_2_resp3);
        radioButtons[3] = (RadioButton) mView.findViewById(R.id.care_questions_2_resp4);

        answers = new String[]{"dry-dog-food", "wet-dog-food", "homemade-diet", "mixed"};
        // Only the first checked radio button is taken. If none is checked, diet stays as the
        // RemoteCareQuestions constructor left it.
        for (int i = 0; i < answers.length; ++i) {
            if (radioButtons[i].isChecked()) {
                careQuestions.diet.add(answers[i]);
                break;
            }
        }

        // Progress is zero-based while the sent value is one-based: progress 0 sends 1 and
        // progress 6 sends 7.
        careQuestions.day_kg = ((SeekBar) mView.findViewById(R.id.care_questions_3_seekbar)).getProgress() + 1;

        radioButtons = new RadioButton[2];
        radioButtons[0] = (RadioButton) mView.findViewById(R.id.care_questions_4_resp1);
        radioButtons[1] = (RadioButton) mView.findViewById(R.id.care_questions_4_resp2);

        // If neither answer is checked, neutered keeps its default value from RemoteCareQuestions.
        if (radioButtons[0].isChecked()) {
            careQuestions.neutered = true;
        } else if (radioButtons[1].isChecked()) {
            careQuestions.neutered = false;
        }

        radioButtons = new RadioButton[3];
        radioButtons[0] = (RadioButton) mView.findViewById(R.id.care_questions_5_resp1);
        radioButtons[1] = (RadioButton) mView.findViewById(R.id.care_questions_5_resp2);
        radioButtons[2] = (RadioButton) mView.findViewById(R.id.care_questions_5_resp3);

        answers = new String[]{"none", "sometimes", "a-lot"};
        // If no option is checked, training is not assigned here.
        for (int i = 0; i < answers.length; ++i) {
            if (radioButtons[i].isChecked()) {
                careQuestions.training = answers[i];
                break;
            }
        }

        RestClient.instance().createCareQuestions(careQuestions, this);
    }

    /**
     * The finish listener is attached only through this factory, not through the constructor.
     */
    public static BaseFragment newInstance(OnCareQuestionsFinishedListener onCareQuestionsFinishedListener) {
        QuestionsFragment fragment = new QuestionsFragment();
        fragment.mOnCareQuestionsFinishedListener = onCareQuestionsFinishedListener;

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.care_questions;
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    public interface OnCareQuestionsFinishedListener {
        void onCareQuestionsFinished();
    }
}
