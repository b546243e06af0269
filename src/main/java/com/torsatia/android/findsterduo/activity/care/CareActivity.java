/*
 * Care hub. It asks the care gateway for the user's subscription: a subscriber gets the
 * questionnaire (first time, no conversation yet) and then the chat; anyone else gets the
 * onboarding, or the plans for Screen.MONTHLY_PLAN, priced from the plan's product as the care
 * gateway lists it. The screen can come from start(Context, Screen) or from the `screen` path part
 * of a care deep link. There is no store billing in this build, so a purchase always answers unpaid
 * and no subscription is ever created here.
 */
package com.torsatia.android.findsterduo.activity.care;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.care.CareClient;
import com.torsatia.android.findsterduo.care.helper.SkuDetails;
import com.torsatia.android.findsterduo.care.listener.OnProductsLoadedListener;
import com.torsatia.android.findsterduo.care.listener.OnProfileLoadedListener;
import com.torsatia.android.findsterduo.care.listener.OnSubscriptionLoadedListener;
import com.torsatia.android.findsterduo.care.object.RemoteProduct;
import com.torsatia.android.findsterduo.care.object.RemoteProfile;
import com.torsatia.android.findsterduo.care.object.RemoteSubscription;
import com.torsatia.android.findsterduo.care.util.CareConstants;
import com.torsatia.android.findsterduo.fragment.care.ChatFragment;
import com.torsatia.android.findsterduo.fragment.care.OnboardingFragment;
import com.torsatia.android.findsterduo.fragment.care.PlansFragment;
import com.torsatia.android.findsterduo.fragment.care.QuestionsFragment;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.Error;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;

import java.util.List;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class CareActivity extends BaseActivity implements View.OnClickListener, OnSubscriptionLoadedListener,
        OnProfileLoadedListener, OnProductsLoadedListener, QuestionsFragment.OnCareQuestionsFinishedListener {

    private static final String EXTRA_SCREEN = "screen";

    public enum Screen { MONTHLY_PLAN }

    @InjectDependency AccountManager mAccountManager;

    @InjectView(id = R.id.care_loading_layout) LoadingLinearLayout mLoadingLayout;

    private Screen mScreen;
    private SkuDetails mMonthlyPlan;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.care);

        changeTitle(getString(R.string.findster_care));
        showBackButton();
        new Preferences().setCareAsSeen(true);

        // The same extra carries the enum name from start and the path part of a deep link.
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        for (Screen value : Screen.values()) {
            if (value.name().equalsIgnoreCase(screen)) mScreen = value;
        }
        load();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also the onboarding callback: see all plans or start the trial; other ids go to the base.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.care_onboarding_see_all_plans) {
            show(PlansFragment.newInstance("monthly", null, mMonthlyPlan));
        } else if (v.getId() == R.id.care_onboarding_start_trial_button) {
            subscribe(CareConstants.Events.CARE_SUBSCRIBE_TO, "care_production");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Posted by the plans screen with the product id. Without store billing the purchase is
     * never paid, so the answer is the payment error and the subscription stays absent.
     */
    @ReceiveEvents(name = CareConstants.Events.CARE_SUBSCRIBE_TO)
    protected void subscribe(final String eventName, final String productId) {
        ShowDialogUtil.showOkDialog(this, Error.PAYMENT.title(), Error.PAYMENT.message());
    }

    @Override public void onSubscriptionLoaded(RemoteSubscription subscription) {
        mAccountManager.changeCareSubscriptionStatus(true);
        String conversationId = mAccountManager.getCareConversationId();
        if (conversationId == null) {
            show(QuestionsFragment.newInstance(this));
        } else {
            show(ChatFragment.newInstance(conversationId));
        }
    }

    @Override public void onSubscriptionNotFound() {
        mAccountManager.changeCareSubscriptionStatus(false);
        CareClient.instance().getAvailableProducts(this);
    }

    /**
     * The plan is the product the plans and the trial subscribe to; its price is the gateway's.
     */
    @Override public void onProductsLoadedSuccess(List<RemoteProduct> products) {
        for (RemoteProduct product : products) {
            if ("care_production".equals(product.sku) && product.price_amount_micros != null) {
                mMonthlyPlan = new SkuDetails(product);
            }
        }
        show(mScreen == Screen.MONTHLY_PLAN ? PlansFragment.newInstance("monthly", null, mMonthlyPlan)
                : OnboardingFragment.newInstance(mMonthlyPlan, this));
    }

    @Override public void onProductsLoadedError(Error error) {
        mLoadingLayout.stopWithError(error, this::load);
    }

    @Override public void onSubscriptionLoadedError(String id, Error error) {
        mLoadingLayout.stopWithError(error, this::load);
    }

    /**
     * The questionnaire ends (sent or not) by fetching the profile, whose conversation opens the
     * chat.
     */
    @Override public void onCareQuestionsFinished() {
        mLoadingLayout.startProgress();
        CareClient.instance().getProfile(this);
    }

    @Override public void onProfileLoadedSuccess(RemoteProfile profile) {
        mAccountManager.setCareConversationId(profile.conversation);
        show(ChatFragment.newInstance(profile.conversation));
    }

    @Override public void onProfileLoadedError(Error error) {
        mLoadingLayout.stopWithError(error, this::onCareQuestionsFinished);
    }

    @Override public String screenName() {
        return "Care";
    }

    @Override public boolean trackScreenView() {
        return true;
    }

    private void load() {
        mLoadingLayout.startProgress();
        CareClient.instance().getSubscription(null, this);
    }

    private void show(Fragment fragment) {
        mLoadingLayout.stopProgress();
        replaceFragment(fragment, false, R.id.care_content);
    }

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, Screen screen) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CareActivity.class);
        if (screen != null) {
            intent.putExtra(EXTRA_SCREEN, screen.name());
        }
        context.startActivity(intent);
    }
}
