/*
 * Shows a full-screen popup chosen by a DialogType passed in the launch intent: show builds that
 * intent, and onCreate reads it back, sets the type's layout and fills in its text. With no type
 * the activity finishes at once. Back is ignored, so the popup closes only through its buttons.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.care.CareActivity;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import java.util.List;

import org.droidparts.Injector;

public class CustomActivity extends BaseActivity {

  private static final String EXTRA_DIALOG_TYPE = "extra_dialog_type";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The extra is the enum constant itself, stored as a Serializable by show. A launch without it
    // finishes before any layout is set.
    DialogType dialogType = (DialogType) getIntent().getSerializableExtra(EXTRA_DIALOG_TYPE);
    if (dialogType == null) {
      finish();
      return;
    }
    setContentView(dialogType.getLayoutId());

    switch (dialogType) {
      case INTRODUCE_CARE:
        BeaconDataManager beaconDataManager = Injector.getDependency(this, BeaconDataManager.class);
        List<Beacon> beaconsOwnedByMe = beaconDataManager.getBeaconsOwnedByMe();

        TextView subtitleTextView = findViewById(R.id.care_subscription_activate_subtitle);
        TextView messageTextView = findViewById(R.id.care_subscription_activate_message);

        // The text names the first beacon owned by the user; with none, a generic pet phrase fills
        // both strings.
        if (!beaconsOwnedByMe.isEmpty()) {
          Beacon beacon = beaconsOwnedByMe.get(0);
          subtitleTextView.setText(String.format(getString(R.string.care_subscription_activated_description),
                  beacon.getName()));
          messageTextView.setText(String.format(getString(R.string.care_subscription_activated_message),
                  beacon.getNameWithSufix()));
        } else {
          String petName = "your pet's";
          subtitleTextView.setText(String.format(getString(R.string.care_subscription_activated_description), "your pet\u2019s"));
          messageTextView.setText(String.format(getString(R.string.care_subscription_activated_message), petName));
        }
        break;
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // The activation button opens the care screen and closes the popup; other ids go to
      // BaseActivity's shared handler.
      case R.id.care_subscription_activated_button:
        CareActivity.start(this);
        finish();
        break;
      default:
        super.onClick(view);
    }
  }

  /**
   * Left empty, so the back key does not close the popup.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  public boolean trackScreenView() {
    // Not reported as a screen view, so the empty name is never used.
    return false;
  }

  @Override
  public String screenName() {
    return "";
  }

  /**
   * Each constant supplies its own layout through getLayoutId.
   */
  private enum DialogType {
    INTRODUCE_CARE {
      @Override
      public int getLayoutId() {
        return R.layout.care_subscription_activated_popup;
      }
    }

    ;

    abstract public int getLayoutId();
  }

  public static void showIntroduceCare(BaseActivity activity) {
    show(activity, DialogType.INTRODUCE_CARE);
  }

  private static void show(BaseActivity activity, DialogType dialogType) {
    // A null activity or a null type does nothing.
    if (activity == null || dialogType == null) return;

    Intent intent = new Intent(activity, CustomActivity.class);
    intent.putExtra(EXTRA_DIALOG_TYPE, dialogType);
    activity.startActivity(intent);
  }
}
