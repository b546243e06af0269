/*
 * Shows the care-profile screen. It asks the REST client for every findster's form, and on success
 * builds one name/photo row for each form whose findster_id matches a locally known beacon, plus a
 * recycler list of question groups. Each row is wrapped in a FindsterProfileSelector that holds
 * the beacon, its view and its groups; the view's selected flag is the only record of which
 * findster is current. Tapping a group opens the questions screen for the selected beacon, and the
 * form it returns replaces that selector's groups and counter. mAdapter and mFindsterProfileList
 * are set only in initLayout, so they are null until a load succeeds.
 */
package com.torsatia.android.findsterduo.activity.care;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.adapters.CareProfileGroupAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.careprofile.FindsterForm;
import com.torsatia.android.findsterduo.data.remote.careprofile.QuestionGroup;
import com.torsatia.android.findsterduo.interfaces.OnCareProfileLoadedListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.layout.FindsterNamePhotoLayout;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class CareProfileActivity extends BaseActivity implements View.OnClickListener, OnCareProfileLoadedListener, CareProfileGroupAdapter.OnGroupSelectedListener {

    /**
     * Ties one beacon to its row view and the question groups last known for it, so switching rows
     * can redisplay those groups without another request.
     */
    private class FindsterProfileSelector implements View.OnClickListener {

        private Beacon beacon;
        private FindsterNamePhotoLayout layout;
        private List<QuestionGroup> form;

        private FindsterProfileSelector(Beacon beacon, FindsterNamePhotoLayout layout, List<QuestionGroup> form) {
            this.beacon = beacon;
            this.layout = layout;
            this.form = form;
            // The selector registers itself as the row's click listener, so constructing it is all
            // the wiring a row needs.
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            didSelectFindster(this);
        }

        @Override
        public boolean equals(Object other){
            if (other == null) return false;
            if (other == this) return true;
            if (!(other instanceof FindsterProfileSelector))return false;
            FindsterProfileSelector otherCast = (FindsterProfileSelector) other;
            return beacon.equals(otherCast.beacon);
        }
    }

    @InjectView(id = R.id.care_profile_loading_layout)
    LoadingLinearLayout mLoadingLayout;

    private CareProfileGroupAdapter mAdapter;

    private List<FindsterProfileSelector> mFindsterProfileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.care_profile);

        changeTitle("Profile");
        showBackButton();

        // The banner shows while this flag is true; the close button in onClick stores false, so
        // the banner stays hidden on later visits.
        boolean isFirstTime = new Preferences().getCustomBooleanPreference("prefShowCareProfileBanner");

        findViewById(R.id.care_profile_warning_layout).setVisibility(isFirstTime ? View.VISIBLE : View.GONE);
        findViewById(R.id.care_profile_warning_close_button).setOnClickListener(this);

        // requestForm shows progress, and the outcome arrives through onCareProfileLoadedSuccess
        // or onCareProfileLoadedError.
        requestForm();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the banner close button is handled here, after the base class has seen the click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.care_profile_warning_close_button:
                findViewById(R.id.care_profile_warning_layout).setVisibility(View.GONE);
                new Preferences().setCustomBooleanPreference("prefShowCareProfileBanner", false);
                break;
        }
    }

    @Override
    public String screenName() {
        return getString(R.string.care_profile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is the result of the questions screen started from onGroupSelected. The rid
        // defaults to -1 when missing, which matches no selector, so only the preference and the
        // adapter are updated then.
        if(requestCode == CareProfileQuestionsActivity.CARE_PROFILE_QUESTIONS_RESULT) {
            if(resultCode == RESULT_OK) {
                FindsterForm form = (FindsterForm)data.getSerializableExtra(CareProfileQuestionsActivity.EXTRA_FORM);
                long rid = data.getLongExtra(CareProfileQuestionsActivity.EXTRA_FINDSTER_RID, -1);
                FindsterProfileSelector sel = mFindsterProfileList != null ? torsaTiaProfileSelector(rid) : null;
                if(sel != null) {
                    sel.form = form.form;
                    sel.layout.setCounter(form.not_completed_mandatory);
                }
                // Stores the count of unanswered mandatory questions per findster id, the same
                // number shown on the row counter.
                new Preferences().setQuestionToAnswer(form.findster_id.intValue(), form.not_completed_mandatory);
                // The questions screen is opened only for the selected beacon, so the returned
                // groups belong to the row currently shown.
                if(mAdapter != null) {
                    mAdapter.updateItems(form.form);
                }
            }
        }
    }

    @Override
    public void onCareProfileLoadedSuccess(List<FindsterForm> forms) {
        // Load callbacks can arrive after the screen has finished; returning early leaves the
        // closed screen's views untouched.
        if(isFinished()) {
            return;
        }

        mLoadingLayout.stopProgress();
        initLayout(forms);
    }

    @Override
    public void onCareProfileLoadedError(com.torsatia.android.findsterduo.network.Error error) {
        if(isFinished()) {
            return;
        }

        // The error view gets requestForm as its retry action, so a retry repeats the whole load
        // with its progress display.
        mLoadingLayout.stopWithError(error, this::requestForm);
    }

    @Override
    public void onGroupSelected(QuestionGroup group) {
        // If no row is selected, for example when no form matched a local beacon, no questions
        // screen is started.
        Beacon beacon = getSelectedFindster();
        if(beacon != null) {
            CareProfileQuestionsActivity.start(this, beacon.getRemoteId(), group);
        }
    }

    private void requestForm() {
        mLoadingLayout.startProgress(getString(R.string.care_profile_loading_message));
        RestClient.instance().getCareProfileForm(this);
    }

    /**
     * Selects exactly the given row, clears every other row, then shows the given row's groups.
     */
    private void didSelectFindster(FindsterProfileSelector sel) {
        for(FindsterProfileSelector item : mFindsterProfileList) {
            item.layout.setSelected(item.equals(sel));
        }

        mAdapter.updateItems(sel.form);
    }

    private void initLayout(List<FindsterForm> forms) {

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView mRecyclerView = (RecyclerView)findViewById(R.id.care_profile_recyclerview);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new CareProfileGroupAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        BeaconDataManager manager = Injector.getDependency(this, BeaconDataManager.class);

        LinearLayout list = (LinearLayout) findViewById(R.id.care_profile_list_layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Rows after the first get a 25 dp left margin; all of them share this one params object.
        params.setMargins((int) Tools.convertDpToPixel(25), 0, 0, 0);

        mFindsterProfileList = new ArrayList<>();

        for(int i = 0; i< forms.size(); i++) {
            FindsterForm form = forms.get(i);
            // Forms whose findster_id matches no local beacon are skipped, so there can be fewer
            // rows than forms.
            Beacon beacon = manager.getBeaconByRid(form.findster_id.intValue());
            if(beacon != null) {
                FindsterNamePhotoLayout layout = new FindsterNamePhotoLayout(this);
                layout.updateBeaconInfo(beacon);
                if(!mFindsterProfileList.isEmpty()) {
                    layout.setLayoutParams(params);
                }

                list.addView(layout);

                FindsterProfileSelector selector = new FindsterProfileSelector(beacon, layout, form.form);
                selector.layout.setCounter(form.not_completed_mandatory);
                mFindsterProfileList.add(selector);
            }
        }

        // The first row is selected automatically, so the group list is filled whenever at least
        // one beacon matched.
        if(!mFindsterProfileList.isEmpty()) {
            didSelectFindster(mFindsterProfileList.get(0));
        }
    }

    /**
     * Returns the beacon of the row whose view is selected, or null if none is.
     */
    private Beacon getSelectedFindster() {
        for(FindsterProfileSelector selector : mFindsterProfileList) {
            if(selector.layout.isSelected()) {
                return selector.beacon;
            }
        }

        return null;
    }

    /**
     * Linear search by remote id; returns null for -1 or an unknown rid.
     */
    private FindsterProfileSelector torsaTiaProfileSelector(long findsterRid) {
        for(FindsterProfileSelector selector : mFindsterProfileList) {
            if(selector.beacon.getRemoteId() == findsterRid) {
                return selector;
            }
        }

        return null;
    }

    public static void start(Context context) {
        // A null context makes this a no-op.
        if(context == null) return;

        Intent intent = new Intent(context, CareProfileActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }
}
