/*
 * Shows the account's profile screen: name, e-mail and avatar in a header, with three fragment
 * pages in a tabbed pager below. onCreate builds the pager and fills the header from
 * AccountManager, and onResume refreshes the name and clears a sticky update event. The first tap
 * on the avatar creates an ImagePicker. From then on the picker receives every activity result and
 * reports back through the OnImagePickedListener callbacks, where the new photo is stored,
 * uploaded and announced on the EventBus. The options menu opens factory reset or troubleshooting
 * in TrinityUtilsActivity and logs each choice.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.FragmentPagerAdapter;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.account.AccountAboutFragment;
import com.torsatia.android.findsterduo.fragment.account.AccountDevicesFragment;
import com.torsatia.android.findsterduo.fragment.account.AccountPreferencesFragment;
import com.torsatia.android.findsterduo.fragment.account.DevFragment;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ImagePicker;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class AccountActivity extends BaseActivity implements OnImagePickedListener, View.OnClickListener {

    @InjectDependency AccountManager accountManager;

    @InjectView(id = R.id.account_name) TextView mAccountName;

    @InjectView(id = R.id.account_description) TextView mAccountDescription;

    @InjectView(id = R.id.account_viewpager) ViewPager mViewPager;

    @InjectView(id = R.id.account_image, click = true) CircularImageView mAccountImage;

    /**
     * Created on the first avatar tap and kept for the life of the activity; while it is null,
     * activity results go to the superclass.
     */
    private ImagePicker imagePicker;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        changeTitle(ResourceUtils.getString(R.string.account));
        showBackButton();
        initViewPager();
        initAccountInfo();

        // Routes avatar taps to onClick, which opens the picker's chooser.
        mAccountImage.setOnClickListener(this);

        // Paired with clearConfiguration in onDestroy, which runs before super.onDestroy.
        EasyImage.configuration(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // The name is read again on every resume, so a change made on another screen shows on
        // return; the e-mail and photo are set only once, in onCreate.
        mAccountName.setText(accountManager.getName());
        // Removes any sticky event under this name once the screen has refreshed, so it is not
        // delivered again.
        EventBus.clearStickyEvents("trigger.event.findster.info_updated");
    }

    @Override protected void onDestroy() {
        EasyImage.clearConfiguration(this);
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.account_menu_factory_reset:
                // Each menu action opens its TrinityUtilsActivity flow first and then logs the
                // click under the "profile" category.
                TrinityUtilsActivity.startFactoryReset(this, -1, null);
                AnalyticsTrackers.getInstance().trackClick("profile", "factory_reset");
                return true;
            case R.id.account_menu_troubleshoot:
                TrinityUtilsActivity.startDfu(this, null, true);
                AnalyticsTrackers.getInstance().trackClick("profile", "troubleshoot");
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Once the picker exists it gets every result, whatever the request code, and the superclass
     * is skipped; before the first avatar tap all results go to super.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs for every view; only the avatar starts the image chooser.
        if (mAccountImage == v) {
            if (imagePicker == null) {
                imagePicker = new ImagePicker(this, mAccountImage, this);
            }
            imagePicker.openChooser();
        }
    }

    /**
     * The picked path is saved locally before the upload call, and the event is posted after it so
     * listeners can react to the changed info.
     */
    @Override public void onImagePicked(File imageFile) {
        accountManager.setPhotoPath(imageFile.getAbsolutePath());
        RestClient.instance().updateUserPhoto(imageFile);
        EventBus.postEvent("trigger.event.guardian.info_changed");
    }

    @Override public void onImageClear() {

    }

    @Override public void onImagePickedError() {
        ShowDialogUtil.showOkDialog(this, ResourceUtils.getString(R.string.error), ResourceUtils
                .getString(R.string.error_pick_image));
    }

    /**
     * A null photo path leaves file null, so Picasso shows only the avatar_user placeholder; fit
     * and centerCrop scale a real image to the view's size.
     */
    private void initAccountInfo() {
        mAccountDescription.setText(accountManager.getEmail());

        File file = null;
        String photoPath = accountManager.getPhotoPath();
        if (photoPath != null) {
            file = new File(photoPath);
        }

        Picasso.with(Injector.getApplicationContext())
                .load(file)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.avatar_user)
                .into(mAccountImage);
    }

    private void initViewPager() {
        final List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new AccountDevicesFragment());
        fragments.add(new AccountPreferencesFragment());
        fragments.add(new AccountAboutFragment());
        fragments.add(new DevFragment());

        // Titles come from each fragment's screenName in list order, so title i labels pager page
        // i.
        String[] titles = new String[fragments.size()];
        for (int i = 0; i < fragments.size(); i++) {
            titles[i] = fragments.get(i).screenName();
        }

        NavigationTabStrip navigationTabStrip = (NavigationTabStrip) findViewById(R.id.account_navigationtab);
        navigationTabStrip.setTitles(titles);
        navigationTabStrip.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));

        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fragments,
                getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        // Links the strip to the pager with tab 0 selected.
        navigationTabStrip.setViewPager(mViewPager, 0);
    }

    /**
     * A null context is ignored instead of throwing.
     */
    public static void start(Context mContext) {
        if (mContext == null) {
            return;
        }
        mContext.startActivity(new Intent(mContext, AccountActivity.class));
    }

    @Override public String screenName() {
        return "Profile";
    }

    @Override public boolean trackScreenView() {
        return true;
    }
}
