/*
 * Runs a seven-page wizard in a ViewFlipper that edits one Beacon's name, photo, color, animal
 * type and breed, gender, weight and birthday, writing each choice straight into the shared
 * mBeacon as the widgets report it. onCreateView sets up page state; setFindster must come after
 * it to bind a Beacon and attach every selector's listener. Next and confirm clicks go through
 * showNextView, which applies name and breed handling before it advances or finishes;
 * showPreviousView and skipEdition are called from outside. Page moves, color changes and
 * completion go to the listener from setCallback, which must be set before setFindster for the
 * initial color to be reported.
 */
package com.torsatia.android.findsterduo.fragment.pair;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.adapters.FindsterProfileBirthdaySelectorAdapter;
import com.torsatia.android.findsterduo.adapters.FindsterProfileColorSelectorAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Breed;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.helper.ruler.RulerValuePicker;
import com.torsatia.android.findsterduo.helper.ruler.RulerValuePickerListener;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.ui.layout.BreedSelectorLayout;
import com.torsatia.android.findsterduo.utils.ColorTransformer;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ScaleAlphaTransformer;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.Tools;
import com.torsatia.android.findsterduo.utils.ValidatorUtil;
import com.rey.material.widget.EditText;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.transform.Pivot;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class PairFindsterProfile extends BaseFragment implements
        View.OnClickListener, TextWatcher, OnImagePickedListener,
        RadioGroup.OnCheckedChangeListener {

  /**
   * Each page constant is used both as a ViewFlipper child index and as an entry in mViews; the
   * order of the pages comes from mViews, not from the order of these declarations.
   */
  private static final int BIRTHDAY = 6;
  private static final int BREED = 3;
  private static final int COLOR = 2;
  private static final int GENDER = 4;
  private static final int NAME = 0;
  private static final int PHOTO = 1;
  private static final int WEIGHT = 5;

  private OnProfilePageChangedListener callback;
  @InjectView(id = R.id.pair_findster_profile_name_edittext)
  EditText mNameEditText;
  @InjectView(id = R.id.pair_findster_profile_color_selector)
  DiscreteScrollView mColorSelector;
  @InjectView(id = R.id.pair_profile_breed_selector)
  BreedSelectorLayout mBreedSelector;
  @InjectView(id = R.id.pair_findster_profile_birthday_selector)
  DiscreteScrollView mBirthdaySelector;
  @InjectView(id = R.id.pair_profile_weight_value)
  TextView mWeightValue;
  @InjectView(id = R.id.pair_profile_weight_unit)
  TextView mWeightUnit;
  @InjectView(id = R.id.pair_profile_weight_selector)
  RulerValuePicker mWeightSelector;
  @InjectView(id = R.id.pair_findster_profile_viewflipper)
  ViewFlipper mViewFlipper;
  @InjectView(click = true, id = R.id.pair_findster_profile_next_button)
  Button mNextButton;
  @InjectView(click = true, id = R.id.pair_findster_profile_confirm_button)
  Button mConfirmButton;
  @InjectView(click = true, id = R.id.pair_findster_profile_photo_button)
  ImageButton mPhotoButton;
  @InjectView(click = true, id = R.id.pair_findster_profile_photo_clear_button)
  ImageButton mClearPhotoButton;

  @InjectView(id = R.id.pair_findster_profile_index_all)
  TextView mIndexSizeTextView;

  @InjectView(id = R.id.pair_findster_profile_index_selected)
  TextView mIndexSelectedTextView;
  /**
   * Index into mViews. Because mViews holds 0 to 6 in order, this index equals the page constant,
   * and the checks against NAME and BREED on page_index depend on that.
   */
  private int page_index;
  private Beacon mBeacon;
  /**
   * Palette rotated by initColorSelector; the real positions of the infinite color selector index
   * into this array.
   */
  private int[] mAvailableColors;
  /**
   * Animation pair currently set on the flipper; null until the first changeAnimDirection call.
   */
  private AnimDirection mAminDirection;
  private int[] mViews;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle restoredState) {
    // The base call runs first because the injected fields are used right after it, and mView,
    // returned below, is not assigned in this method.
    super.onCreateView(inflater, container, restoredState);
    EasyImage.configuration(getContext());
    initViewFlipper();
    mBreedSelector.getEditText().setBackground(null);
    return mView;
  }

  @Override
  public void onClick(View view) {
    // Both buttons run the same page logic; showNextView compares the clicked view to
    // mConfirmButton to decide between advancing and finishing.
    if (view == mNextButton || view == mConfirmButton) {
      showNextView(view);
    } else if (view == mPhotoButton) {
      ((PairActivity) mActivity).showImagePicker(mPhotoButton, this);
    } else if (view == mClearPhotoButton) {
      onImageClear();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    ;
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // Clears any error shown on the name field as soon as the text changes.
    mNameEditText.setError(null);
  }

  @Override
  public void afterTextChanged(Editable editable) {
    ;
  }

  @Override
  public void onImagePicked(File imageFile) {
    // Also used by initPhoto to show a path already stored on the beacon, which writes the same
    // path back.
    mBeacon.setImagePath(imageFile.getAbsolutePath());
    mPhotoButton.setImageURI(Uri.fromFile(imageFile));
    mClearPhotoButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onImageClear() {
    // An empty path counts as "no photo": initPhoto checks it with TextUtils.isEmpty.
    mBeacon.mImageFilePath = "";
    mPhotoButton.setImageResource(R.drawable.photo_selector);
    mClearPhotoButton.setVisibility(View.GONE);
  }

  @Override
  public void onImagePickedError() {
    ShowDialogUtil.showOkDialog(mActivity, ResourceUtils.getString(R.string.error),
                                ResourceUtils.getString(R.string.error_pick_image));
  }

  /**
   * Handles both the animal-type group and the gender group, because their button ids differ.
   * OTHER also forces size MEDIUM, whereas dog and cat leave size to the breed click handler in
   * initBreeds.
   */
  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int id) {
    switch (id) {
      case R.id.pair_profile_breed_type_dog:
        mBeacon.setType(Beacon.Type.DOG);
        mBreedSelector.changeBreedType(Beacon.Type.DOG);
        break;
      case R.id.pair_profile_breed_type_cat:
        mBeacon.setType(Beacon.Type.CAT);
        mBreedSelector.changeBreedType(Beacon.Type.CAT);
        break;
      case R.id.pair_profile_breed_type_other:
        mBeacon.setType(Beacon.Type.OTHER);
        mBreedSelector.changeBreedType(Beacon.Type.OTHER);
        mBeacon.setSize(Beacon.Size.MEDIUM);
        break;
      case R.id.pair_profile_gender_male:
        mBeacon.setGender(Beacon.Gender.MALE);
        break;
      case R.id.pair_profile_gender_female:
        mBeacon.setGender(Beacon.Gender.FEMALE);
        break;
    }
  }

  /**
   * mBeacon is assigned first because initColorSelector and the listeners read the field, not the
   * parameter.
   */
  public void setFindster(Beacon beacon) {
    mBeacon = beacon;
    initName(mBeacon);
    initPhoto(mBeacon);
    initColorSelector(mBeacon);
    initBreeds(mBeacon);
    initGender(mBeacon);
    initWeight(mBeacon);
    initBirthday(mBeacon);
    // The keyboard is raised only when the fragment is already shown and resumed.
    if (isVisible() && isResumed()) {
      mNameEditText.requestFocus();
      Tools.showSoftKeyboard(getContext());
    }
  }

  public void setCallback(OnProfilePageChangedListener listener) {
    callback = listener;
  }

  public void showPreviousView() {
    // Returns without doing anything on the first page. Going back always leaves a page that is
    // not the last, so Next is shown again and Confirm hidden.
    if (page_index <= NAME)
      return;
    page_index--;
    changeAnimDirection(AnimDirection.LEFT);
    mViewFlipper.setDisplayedChild(mViews[page_index]);
    mIndexSelectedTextView.setText(getString(R.string.int_format, page_index + 1));
    mNextButton.setVisibility(View.VISIBLE);
    mConfirmButton.setVisibility(View.GONE);
    if (callback != null)
      callback.onPageChanged(page_index);
  }

  /**
   * Applies the current page's side effects before moving. On the name page an invalid name is not
   * saved; the default name string is used only to fill the later question labels. These labels
   * are looked up through the activity, so they must already be in its view tree.
   */
  private void showNextView(View nextButton) {
    switch (mViews[page_index]) {
      case NAME:
        String name = mNameEditText.getText().toString().trim();
        if (ValidatorUtil.validateName(name))
          mBeacon.setName(name);
        else
          name = ResourceUtils.getString(R.string.profile_default_name);
        ((TextView) mActivity.findViewById(R.id.pair_profile_photo_question))
            .setText(String.format(Locale.US, ResourceUtils.getString(R.string.pair_profile_photo_question), name));
        ((TextView) mActivity.findViewById(R.id.pair_profile_color_question))
            .setText(String.format(Locale.US, ResourceUtils.getString(R.string.pair_profile_color_question), name));
        ((TextView) mActivity.findViewById(R.id.pair_profile_breed_question))
            .setText(String.format(Locale.US, ResourceUtils.getString(R.string.pair_profile_breed_question), name));
        ((TextView) mActivity.findViewById(R.id.pair_profile_gender_question))
            .setText(String.format(Locale.US, ResourceUtils.getString(R.string.pair_profile_gender_question), name));
        ((TextView) mActivity.findViewById(R.id.pair_profile_weight_question))
            .setText(String.format(Locale.US, ResourceUtils.getString(R.string.pair_profile_weight_question), name));
        ((TextView) mActivity.findViewById(R.id.pair_profile_birthday_question))
            .setText(String.format(Locale.US, ResourceUtils.getString(R.string.pair_profile_birthday_question), name));
        Tools.hideSoftKeyboard(getContext(), mNameEditText);
        break;
      case BREED:
        Tools.hideSoftKeyboard(getContext(), mBreedSelector.getEditText());
        // An empty breed text clears any breed chosen earlier from the dropdown.
        if (TextUtils.isEmpty(mBreedSelector.getText())) {
          mBeacon.setBreed(null);
        }
        break;
    }
    // Confirm finishes the flow without changing page; it is only made visible on the last page.
    if (nextButton == mConfirmButton) {
      if (callback != null)
        callback.onSetupCompleted(mBeacon);
    } else {
      page_index++;
      changeAnimDirection(AnimDirection.RIGHT);
      mViewFlipper.setDisplayedChild(mViews[page_index]);
      mIndexSelectedTextView.setText(getString(R.string.int_format, page_index + 1));
      // With 7 pages, moving from index 5 to 6 hides Next and shows Confirm.
      if (page_index >= mViews.length - 1) {
        mNextButton.setVisibility(View.GONE);
        mConfirmButton.setVisibility(View.VISIBLE);
      }
      if (callback != null)
        callback.onPageChanged(page_index);
      // On reaching the breed page with no type set, checking dog fires onCheckedChanged, which
      // sets type DOG and switches the breed list.
      if (page_index == BREED && mBeacon.getRealType() == null) {
        ((RadioGroup) mView.findViewById(R.id.pair_profile_breed_type_radiogroup))
            .check(R.id.pair_profile_breed_type_dog);
      }
    }
  }

  //region Skip

  public void skipEdition() {
    // Hides the keyboard that may be open on the current page, then completes with the beacon as
    // it is now. The name saving and empty-breed clearing from showNextView are not applied.
    switch (mViews[page_index]) {
      case NAME:
        Tools.hideSoftKeyboard(getContext(), mNameEditText);
        Tools.hideSoftKeyboard(getContext(), mBreedSelector.getEditText());
        break;
      case BREED:
        Tools.hideSoftKeyboard(getContext(), mBreedSelector.getEditText());
        break;
    }
    if (callback != null)
      callback.onSetupCompleted(mBeacon);
  }

  //endregion

  //region Configuration

  private void initViewFlipper() {
    page_index = NAME;
    mViews = new int[]{NAME, PHOTO, COLOR, BREED, GENDER, WEIGHT, BIRTHDAY};
    mIndexSelectedTextView.setText(getString(R.string.int_format, page_index + 1));
    mIndexSizeTextView.setText(getString(R.string.int_format, mViews.length));
    mViewFlipper.setDisplayedChild(mViews[page_index]);
    // mAminDirection is still null here, so this sets the right-slide pair. Later calls rely on it
    // being non-null.
    changeAnimDirection(AnimDirection.RIGHT);
  }

  /**
   * Does not read the requested direction; it toggles. It returns early when the requested
   * direction equals the current one, and there are only two values, so the toggle gives the
   * requested one once a direction is set. Example: current RIGHT, request LEFT, takes the else
   * branch and sets LEFT.
   */
  private void changeAnimDirection(AnimDirection direction) {
    if (direction == mAminDirection)
      return;
    if (mAminDirection == null || mAminDirection != AnimDirection.RIGHT) {
      mAminDirection = AnimDirection.RIGHT;
      mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right));
      mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left));
    } else {
      mAminDirection = AnimDirection.LEFT;
      mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left));
      mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_right));
    }
  }

  private void initName(Beacon beacon) {
    // Registered before setText, so loading the stored name also runs onTextChanged.
    mNameEditText.addTextChangedListener(this);
    String name = beacon.getRealName();
    if (!TextUtils.isEmpty(name)) {
      mNameEditText.setText(name);
    }
  }

  private void initPhoto(Beacon beacon) {
    // Hidden first; onImagePicked shows it again only when a stored image path exists.
    mClearPhotoButton.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(beacon.getImagePath())) {
      onImagePicked(new File(beacon.getImagePath()));
    }
  }

  /**
   * Counts how many owned beacons, in list order, match the palette in sequence, wrapping around,
   * and stops at the first mismatch. Example: palette [A,B,C] and owned colors [A,B,X] move the
   * offset 0→1→2, then X≠C stops it, giving [C,A,B]. With no owned beacons, or a first color other
   * than A, the offset stays 0.
   */
  private void initColorSelector(Beacon beacon) {
    BeaconDataManager beaconDataManager =
        Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class);
    List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();
    int[] colors = ResourceUtils.getColorArray(R.array.device_trinity_colors);
    int offset = 0;
    for (Beacon beac : beacons) {
      if (beac.getColorInt() != colors[offset]) {
        break;
      } else {
        offset = (offset + 1) % colors.length;
      }
    }
    mAvailableColors = rotateArray(offset, colors);
    // Overwrites any color the beacon already had with the first available one.
    mBeacon.setColor(ColorUtils.colorToString(mAvailableColors[0]));
    if (callback != null)
      callback.onColorChanged(mBeacon, mBeacon.getColorInt());
    FindsterProfileColorSelectorAdapter ca = new FindsterProfileColorSelectorAdapter(mAvailableColors);
    InfiniteScrollAdapter
        infiniteAdapter = InfiniteScrollAdapter.wrap(ca);
    mColorSelector.setAdapter(infiniteAdapter);
    mColorSelector.setItemTransformer(new ScaleAlphaTransformer.Builder()
                                          .setMaxScale(1f)
                                          .setMinScale(0.4f)
                                          .setPivotX(Pivot.X.CENTER)
                                          .setPivotY(Pivot.Y.CENTER)
                                          .build());
    mColorSelector.addOnItemChangedListener((viewHolder, adapterPosition) -> {
      InfiniteScrollAdapter adapter1 = (InfiniteScrollAdapter) mColorSelector.getAdapter();
      // Maps the infinite adapter position back into 0 to length-1 so it can index
      // mAvailableColors.
      int real = adapter1.getRealCurrentPosition();
      mBeacon.setColor(ColorUtils.colorToString(mAvailableColors[real]));
      if (callback != null)
        callback.onColorChanged(mBeacon, mBeacon.getColorInt());
    });
  }

  /**
   * Builds newColors[i] = colors[(i+offset) % n]. Example: offset 2, n 3 gives indexes 2,0,1.
   */
  private int[] rotateArray(int offset, int[] colors) {
    int[] newColors = new int[colors.length];
    for (int i = 0; i < colors.length; i++) {
      newColors[i] = colors[(i + offset) % colors.length];
    }
    return newColors;
  }

  private void initBreeds(Beacon beacon) {
    RadioGroup breedtype = mView.findViewById(R.id.pair_profile_breed_type_radiogroup);
    // The listener is attached before check(), so restoring a stored type also runs
    // onCheckedChanged and switches the breed list.
    breedtype.setOnCheckedChangeListener(this);
    if (beacon.getRealType() != null) {
      switch (beacon.getRealType()) {
        case DOG:
          breedtype.check(R.id.pair_profile_breed_type_dog);
          break;
        case CAT:
          breedtype.check(R.id.pair_profile_breed_type_cat);
          break;
        case OTHER:
          breedtype.check(R.id.pair_profile_breed_type_other);
          break;
      }
    }
    mBreedSelector.setBreed(beacon.getBreed());
    mBreedSelector.setOnItemClickListener((parent, view1, position, id) -> {
      RemoteFindsterBreed breed = mBreedSelector.getItem(position);
      float avgHeight = breed.getAvgHeight();
      // Size comes from the breed's average height: 12 gives SMALL, 20 gives MEDIUM, and 25 gives
      // LARGE because 25 is not below 25.
      if (avgHeight < 15f) {
        mBeacon.setSize(Beacon.Size.SMALL);
      } else if (avgHeight < 25f) {
        mBeacon.setSize(Beacon.Size.MEDIUM);
      } else {
        mBeacon.setSize(Beacon.Size.LARGE);
      }
      Breed b = new Breed(breed);
      mBeacon.setBreed(b);
      Log.d(TAG, breed.toString());
    });
  }

  private void initGender(Beacon beacon) {
    RadioGroup radioGroup = mView.findViewById(R.id.pair_profile_gender_radiogroup);
    // The listener comes first, so checking the stored gender writes the same value back. A gender
    // other than MALE or FEMALE leaves nothing checked.
    radioGroup.setOnCheckedChangeListener(this);
    Beacon.Gender gender = beacon.getGender();
    if (gender != null) {
      if (gender == Beacon.Gender.MALE) {
        radioGroup.check(R.id.pair_profile_gender_male);
      } else if (gender == Beacon.Gender.FEMALE) {
        radioGroup.check(R.id.pair_profile_gender_female);
      }
    }
  }

  private void initWeight(Beacon beacon) {
    Preferences.WeightUnit preferredWeightUnit = new Preferences().getWeightUnit();
    float weight = beacon.getWeight();
    // The beacon keeps weight in kilograms; for pounds it is converted for display. Example: 10 kg
    // becomes 22.0462, and the int casts show and select 22.
    if (preferredWeightUnit == Preferences.WeightUnit.POUNDS) {
      weight *= 2.20462f;
    }
    mWeightUnit.setText(preferredWeightUnit.toString());
    mWeightValue.setText(getString(R.string.int_format, (int) weight));
    mWeightSelector.selectValue((int) weight);
    // The ruler tops out at 200 for pounds and 100 otherwise.
    int maxValue = preferredWeightUnit == Preferences.WeightUnit.POUNDS ? 200 : 100;
    mWeightSelector.setMinMaxValue(0, maxValue);
    mWeightSelector.setValuePickerListener(new RulerValuePickerListener() {
      @Override
      public void onValueChange(int selectedValue) {
        // Reads the unit preference again on each change instead of using the value captured when
        // the ruler was set up.
        Preferences.WeightUnit preferredWeightUnit = new Preferences().getWeightUnit();
        float savedWeight;
        if (preferredWeightUnit == Preferences.WeightUnit.POUNDS) {
          // Example: 22 lb becomes about 9.98 kg, so a round trip through the ruler drops the
          // fraction truncated on display.
          savedWeight = (float) selectedValue * 0.453592f;
        } else {
          savedWeight = (float) selectedValue;
        }
        mBeacon.mWeight = savedWeight;
      }

      @Override
      public void onIntermediateValueChange(int selectedValue) {
        // During a drag only the label changes; mBeacon is updated only in onValueChange.
        mWeightValue.setText(getString(R.string.int_format, selectedValue));
      }
    });
  }

  private void initBirthday(Beacon beacon) {
    FindsterProfileBirthdaySelectorAdapter birthdayAdapter = new FindsterProfileBirthdaySelectorAdapter();
    mBirthdaySelector.setAdapter(birthdayAdapter);
    mBirthdaySelector.setSlideOnFling(true);
    ColorTransformer transformer = new ColorTransformer.Builder()
        .setSelectedColor(ResourceUtils.getColor(R.color.profile_blue))
        .setUnselectedColor(ResourceUtils.getColor(R.color.profile_gray))
        .setBackgroundSelected(ResourceUtils.getDrawable(R.drawable.background_birthday_selected))
        .build();
    mBirthdaySelector.setItemTransformer(transformer);
    // With no stored birthday, the selector keeps the adapter's starting position.
    if (beacon.getBirthday() != null) {
      int position = birthdayAdapter.getIndexForDate(beacon.getBirthday());
      mBirthdaySelector.scrollToPosition(position);
    }
    mBirthdaySelector.addOnItemChangedListener((viewHolder, adapterPosition) -> {
      FindsterProfileBirthdaySelectorAdapter adapter1 = (FindsterProfileBirthdaySelectorAdapter) mBirthdaySelector.
          getAdapter();
      // The adapter position is used as is, since this adapter is not wrapped in
      // InfiniteScrollAdapter as the color selector is.
      Date date = adapter1.getItem(adapterPosition);
      mBeacon.setBirthday(date);
    });
  }

  //endregion

  @Override
  protected int getLayoutId() {
    return R.layout.pair_findster_profile;
  }

  @Override
  public String screenName() {
    // An empty name, together with trackScreenView returning false, leaves this screen out of view
    // tracking.
    return "";
  }

  @Override
  public boolean trackScreenView() {
    return false;
  }

  //region Interfaces

  public interface OnProfilePageChangedListener {
    /**
     * Receives page_index, from 0 to mViews.length-1, after each forward or backward move.
     */
    void onPageChanged(int position);

    /**
     * Called from the confirm button and from skipEdition, each time with the same mBeacon
     * instance that has been edited.
     */
    void onSetupCompleted(Beacon beacon);

    /**
     * Called once from initColorSelector with the default color, and again on each color the
     * selector settles on.
     */
    void onColorChanged(Beacon beacon, int colorInt);
  }

  /**
   * Which slide pair is currently set on the flipper.
   */
  private enum AnimDirection {
    RIGHT,
    LEFT
  }

  //endregion
}
