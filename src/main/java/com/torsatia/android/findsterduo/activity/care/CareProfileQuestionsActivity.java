/*
 * Edits the answers of one question group for one findster. start passes the findster's remote id
 * and the group as extras and launches for result with CARE_PROFILE_QUESTIONS_RESULT. Back
 * navigation runs save instead of leaving: save checks the adapter's responses against the group's
 * mandatory identifiers and sends them to the REST client only when all are answered. On success
 * the updated FindsterForm and the rid go back with RESULT_OK; without a group the screen cancels
 * at once.
 */
package com.torsatia.android.findsterduo.activity.care;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.adapters.CareProfileQuestionAdapter;
import com.torsatia.android.findsterduo.data.remote.careprofile.FindsterForm;
import com.torsatia.android.findsterduo.data.remote.careprofile.QuestionGroup;
import com.torsatia.android.findsterduo.data.remote.careprofile.Response;
import com.torsatia.android.findsterduo.data.remote.careprofile.ResponseDetails;
import com.torsatia.android.findsterduo.fragment.dialog.SampleDialog;
import com.torsatia.android.findsterduo.interfaces.OnCareProfileUpdatedListener;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;

import java.util.List;

import org.droidparts.annotation.inject.InjectView;

public class CareProfileQuestionsActivity extends BaseActivity implements OnCareProfileUpdatedListener {

    /**
     * Request code the caller compares in onActivityResult to recognise this screen's result.
     */
    public static final int CARE_PROFILE_QUESTIONS_RESULT = 102;
    public static final String EXTRA_QUESTION_GROUP = "extra_question_group";
    public static final String EXTRA_FORM = "extra_form";
    public static final String EXTRA_FINDSTER_RID = "extra_findster_rid";

    @InjectView(id = R.id.care_profile_questions_loading_view)
    LoadingLinearLayout mLoadingLayout;

    private QuestionGroup mQuestionsGroup;
    private long mFindsterRid;
    private CareProfileQuestionAdapter mQuestionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.care_profile_questions);

            Bundle extras = getIntent().getExtras();
            // getLong yields 0 when the extra is absent, so a bad launch carries rid 0, not -1.
            mFindsterRid = extras.getLong(EXTRA_FINDSTER_RID);
            mQuestionsGroup = (QuestionGroup) extras.getSerializable(EXTRA_QUESTION_GROUP);
            // With no group there is nothing to list; cancel returns RESULT_CANCELED and setupView
            // never runs, so mQuestionAdapter stays null.
            if(mQuestionsGroup == null) {
                cancel();
                return;
            }

            changeTitle(mQuestionsGroup.title);
            showBackButton();

            setupView();
    }

    @Override
    public String screenName() {
        String name = getString(R.string.care_profile);
        if(mQuestionsGroup != null) {
            name += " " + mQuestionsGroup.title;
        }

        return name;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it closes only after a successful update or
        // through the error view's action.
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCareProfileUpdatedSuccess(FindsterForm form) {

        Intent intent = new Intent();
        intent.putExtra(EXTRA_FINDSTER_RID, mFindsterRid);
        intent.putExtra(EXTRA_FORM, form);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCareProfileUpdatedError(com.torsatia.android.findsterduo.network.Error error) {
        // No result is set before finishing here, so the caller receives RESULT_CANCELED and keeps
        // the data it already had.
        mLoadingLayout.stopWithError(error, this::finish);
    }

    private void setupView() {
        RecyclerView mRecyclerView = (RecyclerView)findViewById(R.id.care_profile_questions_recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mQuestionAdapter = new CareProfileQuestionAdapter(mQuestionsGroup.questions, this);
        mRecyclerView.setAdapter(mQuestionAdapter);
    }

    private void save() {
        // While an update is running, further back presses are ignored rather than sending a
        // second request.
        if(mLoadingLayout.isInProgress()) {
            return;
        }

        List<Response> results = mQuestionAdapter.getResults();
        // Identifiers are removed from this list as answered responses are found; whatever remains
        // is an unanswered mandatory question.
        List<String> list = mQuestionsGroup.getMandatoryQuestions();

        for(Response resp : results) {
            for (ResponseDetails details : resp.details) {
                // A comment that is present but empty counts as unanswered and stops the save at
                // once; a null comment passes.
                if (details.extra_comment_text != null && details.extra_comment_text.length() == 0) {
                    showUnansweredQuestionsDialog();
                    return;
                }
            }

            // Example: with mandatory [a, b] and answered responses for a and c, the list ends as
            // [b], so the dialog shows and nothing is sent.
            if(resp.hasResponse()) {
                list.remove(resp.identifier);
            }
        }

        if(!list.isEmpty()) {
            showUnansweredQuestionsDialog();
            return;
        }

        // Progress starts before the request, which makes the isInProgress guard above take effect
        // until a callback arrives.
        mLoadingLayout.startProgress(getString(R.string.care_profile_loading_message));
        RestClient.instance().updateCareProfileForm(mFindsterRid, results, this);
    }

    private void showUnansweredQuestionsDialog() {
        new SampleDialog().show(this.getSupportFragmentManager(),
                R.string.care_profile_question_group_not_complete_title,
                R.string.care_profile_question_group_not_complete_description,
                R.string.button_got_it);
    }

    /**
     * Called only when the group is null, so the result carries that null group and whatever rid
     * was read.
     */
    private void cancel() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_FINDSTER_RID, mFindsterRid);
        intent.putExtra(EXTRA_QUESTION_GROUP, mQuestionsGroup);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public static void start(BaseActivity fromActivity, long findsterRid, QuestionGroup group) {
        // -1 marks a missing rid, and a null group would make the screen cancel at once, so both
        // are refused before launching.
        if(fromActivity == null || findsterRid == -1 || group == null) return;

        Intent intent = new Intent(fromActivity, CareProfileQuestionsActivity.class);
        intent.putExtra(EXTRA_FINDSTER_RID, findsterRid);
        intent.putExtra(EXTRA_QUESTION_GROUP, group);
        fromActivity.startActivityForResult(intent, CARE_PROFILE_QUESTIONS_RESULT);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }
}
