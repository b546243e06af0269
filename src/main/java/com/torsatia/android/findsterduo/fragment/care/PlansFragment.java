/*
 * Shows the care subscription plan screen with its price, terms text and a subscribe button.
 * newInstance turns the SkuDetails prices into formatted strings and a discount percentage in the
 * arguments bundle. onCreateView reads them back and passes them to initView, which fills in the
 * monthly price and terms and wires the button. A subscribe click posts a create-subscription
 * event on the droidparts EventBus and logs an analytics click.
 */
package com.torsatia.android.findsterduo.fragment.care;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.care.helper.SkuDetails;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.ui.widget.LinkedTextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class PlansFragment extends BaseFragment implements View.OnClickListener {

    private static final String EXTRA_PLAN_TYPE = "EXTRA_PLAN_TYPE";
    private static final String EXTRA_ANNUAL_PLAN_MONTHLY_VALUE = "EXTRA_ANNUAL_PLAN_MONTHLY_VALUE";
    private static final String EXTRA_ANNUAL_PLAN_TOTAL_VALUE = "EXTRA_ANNUAL_PLAN_TOTAL_VALUE";
    private static final String EXTRA_MONTHLY_PLAN_VALUE = "EXTRA_MONTHLY_PLAN_VALUE";
    private static final String EXTRA_DISCOUNT_VALUE = "EXTRA_DISCOUNT_VALUE";

    /**
     * Filled through the InjectView annotation; initView relies on it being set by the time it
     * runs.
     */
    @InjectView(id = R.id.care_plans_annual_terms)
    LinkedTextView mAnnualTerms;

    private String mPlanSelected = null;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = super.onCreateView(layoutInflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        String planType = bundle.getString(EXTRA_PLAN_TYPE, null);
        String annualPlanMonthlyValue = bundle.getString(EXTRA_ANNUAL_PLAN_MONTHLY_VALUE, null);
        String annualPlanTotalValue = bundle.getString(EXTRA_ANNUAL_PLAN_TOTAL_VALUE, null);
        String monthlyPlanValue = bundle.getString(EXTRA_MONTHLY_PLAN_VALUE, null);
        // getInt yields 0 when newInstance stored no discount, which happens when either plan was
        // missing.
        int discountValue = bundle.getInt(EXTRA_DISCOUNT_VALUE);
        initView(fragment, planType, annualPlanMonthlyValue, annualPlanTotalValue, monthlyPlanValue, discountValue);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.care_plans_v2;
    }

    @Override
    public String screenName() {
        return getString(R.string.care_plans);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Posts the same event name and payload for any click; only the subscribe button is wired
        // to this listener.
        EventBus.postEvent("care.subscription.create_new", "care_production");

        trackClickEvent("subscribe");
    }

    private void initView(View rootView,
                          String planType,
                          String annualPlanMonthlyValue,
                          String annualPlanTotalValue,
                          String monthlyPlanValue,
                          int discountValue) {
        TextView annualMonthlyValue = rootView.findViewById(R.id.care_plans_annual_monthly_value);
        annualMonthlyValue.setText(monthlyPlanValue);

        rootView.findViewById(R.id.care_plans_subscribe_button).setOnClickListener(this);
        mPlanSelected = "care_production";

        // The monthly price fills the %s of the terms text, which is then handed to the
        // LinkedTextView as HTML. With no monthly plan the argument is null, and String.format
        // writes "null" in its place.
        String annualTerms = String.format(Locale.getDefault(), "You will be charged %s via your GooglePlay account. Your subscription will then renew automatically every month, but you can cancel it anytime. By joining, you agree to our <a href=\"https://app.example/privacy-policy/\">privacy policy</a> and <a href=\"https://app.example/terms/\">terms of service</a>.<br><br>", monthlyPlanValue);
        mAnnualTerms.fromHtml(annualTerms);
    }

    private void showPlan(View rootView, String planType) {
    }

    private void trackClickEvent(String event) {
        AnalyticsTrackers.getInstance().trackClick("care_plans", event);
    }

    public static PlansFragment newInstance(String planType,
                                            SkuDetails annualPlan,
                                            SkuDetails monthlyPlan) {
        PlansFragment fragment = new PlansFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PLAN_TYPE, planType);
        if (annualPlan != null) {
            // Forces '.' as the decimal separator, whatever the default locale uses.
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
            decimalFormatSymbols.setDecimalSeparator('.');

            // The pattern always prints two decimals and drops a zero integer part, so 0.5 becomes
            // .50.
            DecimalFormat decimalFormat = new DecimalFormat("#.00", decimalFormatSymbols);
            // DOWN truncates the monthly share instead of rounding it.
            decimalFormat.setRoundingMode(RoundingMode.DOWN);
            // Dividing micros by 12,000,000 turns the annual price into a per-month amount. For
            // example, 47,990,000 micros gives 3.9991..., which truncates to 3.99 and is stored as
            // the currency code, a space and the value, such as USD 3.99.
            bundle.putString(EXTRA_ANNUAL_PLAN_MONTHLY_VALUE, String.format(Locale.US, "%s %s",
                    annualPlan.getPriceCurrencyCode(), decimalFormat.format(annualPlan.getPriceAmountMicros() / 12000000.0)));

            bundle.putString(EXTRA_ANNUAL_PLAN_TOTAL_VALUE, annualPlan.getPriceWithCurrencyCode());
            if (monthlyPlan != null) {
                // The discount is one minus the annual plan's monthly share divided by the monthly
                // price, as a rounded percentage in float math. For example, 47,990,000 / 12 =
                // 3,999,166.7 against 7,990,000 gives a ratio of about 0.5005, so 100 × 0.4995
                // rounds to 50.
                bundle.putInt(EXTRA_DISCOUNT_VALUE,
                        Math.round(100 * (1 - ((annualPlan.getPriceAmountMicros() / 12.0f) / monthlyPlan.getPriceAmountMicros()))));
            }
        }
        // The monthly price is stored whether or not an annual plan exists.
        if (monthlyPlan != null) {
            bundle.putString(EXTRA_MONTHLY_PLAN_VALUE, monthlyPlan.getPriceWithCurrencyCode());
        }
        fragment.setArguments(bundle);

        return fragment;
    }
}
