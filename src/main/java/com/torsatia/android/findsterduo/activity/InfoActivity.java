/*
 * Edits the profile of one pet tracker, using the Beacon passed in the intent extra as a working
 * copy. Each widget listener writes its value straight into that copy and calls infoChanged, which
 * shows the save button once. Saving looks up the stored beacon by address, copies the edited
 * fields onto it and passes it to BeaconDataManager.updateInfo along with whether the photo
 * changed. Leaving with unsaved edits asks for confirmation. Because color picks go to the device
 * at once, confirming a discard re-sends the stored beacon's LED color.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.FindsterProfileBirthdaySelectorAdapter;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Breed;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.ui.layout.BreedSelectorLayout;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.ImagePicker;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class InfoActivity extends BaseActivity implements View.OnClickListener, OnImagePickedListener, RadioGroup.OnCheckedChangeListener {


    @InjectView(id = R.id.info_color_radiogroup)
    RadioGroup mColorRadioGroup;

    @InjectView(id = R.id.info_type_radiogroup)
    RadioGroup mTypeRadioGroup;

    @InjectView(id = R.id.info_gender_radiogroup)
    RadioGroup mGenderRadioGroup;

    @InjectView(id = R.id.info_birthday_spinner)
    Spinner mBirthdaySpinner;

    @InjectView(id = R.id.info_breed_selector)
    BreedSelectorLayout mBreedSelector;


    @InjectView(id = R.id.info_name_edittext)
    EditText mProfileNaNameEditText;

    @InjectView(id = R.id.info_image)
    ImageView mProfileImage;
    @InjectView(id = R.id.info_weight_unit)
    EditText mWeightUnitText;
    @InjectView(id = R.id.info_weight)
    EditText mWeightEditText;

    @InjectView(click = true, id = R.id.info_save)
    Button mSaveButton;

    @InjectDependency
    private BeaconDataManager mBeaconDataManager;


    /**
     * Intent extra key for the edited beacon, written by start and read in onCreate.
     */
    public static final String CHILDPET_SELECTED = "device_id_picked";
    private FindsterProfileBirthdaySelectorAdapter mBirthdayAdapter;
    private ImagePicker imagePicker;

    /**
     * Passed to updateInfo on save so the data manager knows a new image file was picked.
     */
    private boolean photoChanged = false;
    /**
     * Set the first time an edit happens and cleared only by save. It decides whether save writes
     * anything and whether exit asks before leaving.
     */
    private boolean infoChanged = false;

    /**
     * True while initUi puts the stored weight into the weight field.
     */
    private boolean restoringWeight = false;

    /**
     * Working copy that every listener edits. The stored beacon is touched only in save and in the
     * discard path of exit.
     */
    private Beacon mBeacon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_tab);
        mBeacon =(Beacon) getIntent().getSerializableExtra(CHILDPET_SELECTED);
        // Without the extra there is nothing to edit; infoChanged is still false here, so exit
        // just finishes.
        if (mBeacon == null) {
            exit();
        } else {
            initUi();
            // Paired with clearConfiguration in onDestroy.
            EasyImage.configuration(this);
        }
    }

    @Override
    protected void onDestroy() {
        EasyImage.clearConfiguration(this);
        super.onDestroy();
    }

    @Override
    public String screenName() {
        return getString(R.string.edit_profile);
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit so that unsaved edits trigger the confirmation dialog.
        exit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The image layout gets this listener in initUi. The picker is created on first use and
        // kept, because onActivityResult forwards results to that same instance.
        if (v.getId() == R.id.info_name_image_layout) {
            if (imagePicker == null) {
                imagePicker = new ImagePicker(this, mProfileImage,this);
            }
            imagePicker.openChooser();
        } else if (v == mSaveButton) {
            save();
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once a picker exists, every activity result goes to it and none reaches super.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImagePicked(File photoFile) {
        // The new path is stored before a previously picked file is deleted; the stored beacon's
        // file is kept until save. photoChanged stays set for the rest of the screen's life.
        String oldPath = mBeacon.getImagePath();
        mBeacon.mImageFilePath = photoFile.getAbsolutePath();
        photoChanged = true;
        Beacon stored = mBeaconDataManager.getBeaconByAddress(mBeacon.getAddress());
        if (oldPath != null && (stored == null || !oldPath.equals(stored.getImagePath()))) {
            File f = new File(oldPath);
            f.delete();
        }
        infoChanged();
    }

    @Override
    public void onImagePickedError() {
        ShowDialogUtil.showOkDialog(InfoActivity.this, ResourceUtils.getString(R.string.error), ResourceUtils.getString(R.string.error_pick_image));
    }

    @Override
    public void onImageClear() {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Marks the profile changed before the group is checked, so even an unmatched id in the
        // type or color group shows the save button.
        infoChanged();
        if (group == mTypeRadioGroup) {
            Beacon.Type type = null;
            switch (group.getCheckedRadioButtonId()) {
                case R.id.info_type_dog:
                    type = Beacon.Type.DOG;
                    break;
                case R.id.info_type_cat:
                    type = Beacon.Type.CAT;
                    break;
                case R.id.info_type_other:
                    type = Beacon.Type.OTHER;
                    break;
                default:
                    return;
            }
            if (type != mBeacon.getType()) {
                mBeacon.mType = type;
            }
            // The breed list is switched to the new pet type, and the breed section is hidden
            // entirely for OTHER.
            mBreedSelector.changeBreedType(type);
            mBreedSelector.getEditText().setHint("Your Pet's Breed");
            findViewById(R.id.info_breed_layout).setVisibility(type == Beacon.Type.OTHER ? View.GONE : View.VISIBLE);
            Breed breed = mBeacon.getBreed();
            // The current breed is shown again only if its pet type matches the type's ordinal.
            // For example, a cat breed is not shown after switching to dog. Beacon.Type's
            // declaration order must therefore line up with the numbering Breed.getPetType uses.
            if (breed != null && breed.getPetType() == type.ordinal()) {
                mBreedSelector.setBreed(breed);
            }
        }
        if (group == mColorRadioGroup) {
            // Maps the four radio buttons to positions 0 to 3 of device_trinity_colors; for
            // example, info_color_3 selects ledColors[2].
            int index = 0;
            switch (group.getCheckedRadioButtonId()) {
                case R.id.info_color_1:
                    index = 0;
                    break;
                case R.id.info_color_2:
                    index = 1;
                    break;
                case R.id.info_color_3:
                    index = 2;
                    break;
                case R.id.info_color_4:
                    index = 3;
                    break;
                default:
                    return;
            }
            int[] ledColors = ResourceUtils.getColorArray(R.array.device_trinity_colors);
            mBeacon.mColor = ColorUtils.colorToString(ledColors[index]);

            // The LED color is sent to the device immediately, before any save. That is why exit's
            // discard path restores the stored color.
            BluetoothMainController.instance().changeLedColor(mBeacon);

        }
        if (group == mGenderRadioGroup) {
            // No default branch, so an unmatched id leaves mGender as it was.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.info_gender_male:
                    mBeacon.mGender = Beacon.Gender.MALE;
                    break;
                case R.id.info_gender_female:
                    mBeacon.mGender = Beacon.Gender.FEMALE;
                    break;
            }
        }
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @ReceiveEvents(name = {"trigger.event.findster.deleted"})
    public void onFindsterChanged(String eventName, Beacon beacon) {
        // Ignores events for other beacons, relying on Beacon.equals. When this beacon is deleted,
        // the screen closes without the unsaved-changes prompt.
        if (beacon == null || !beacon.equals(mBeacon)) {
            return;
        }
        switch (eventName) {
            case "trigger.event.findster.deleted":
                finish();
                break;
        }
    }

    private void initUi() {
        showBackButton();
        changeTitle(screenName());
        mProfileNaNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the raw text but stores it trimmed. The clear icon shown for non-empty
                // text is what the touch listener in customizeEditText responds to.
                if (!s.toString().equals(mBeacon.getName())) {
                    mBeacon.mName = mProfileNaNameEditText.getText().toString().trim();
                    infoChanged();
                }
                if (s.length() > 0) {
                    mProfileNaNameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_remove_light_gray), null);
                } else {
                    mProfileNaNameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mBreedSelector.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText et = mBreedSelector.getEditText();
                if (s.length() > 0) {
                    et.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_remove_light_gray), null);
                } else {
                    et.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mWeightEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The unit label is padded with two spaces per typed character plus two more, so
                // the abbreviation sits just past the number. For example, "12" gives six spaces
                // followed by the abbreviation.
                if (s.length() == 0) {
                    mWeightUnitText.setText("");
                } else {
                    Preferences.WeightUnit selectedUnit = new Preferences().getWeightUnit();
                    String text = "";
                    for (int i = 0; i < s.length() + 1; i++) {
                        text += "  ";
                    }
                    text += selectedUnit.getAbbreviation();
                    mWeightUnitText.setText(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // mWeight is always kept in kilograms; 10 typed in pounds becomes 4.53592. A zero,
                // empty or unparsable entry leaves mWeight untouched, so clearing the field does
                // not reset the weight.
                if (restoringWeight) {
                    return;
                }
                String weightString = mWeightEditText.getText().toString().trim();
                Preferences.WeightUnit selectedUnit = new Preferences().getWeightUnit();
                try {
                    float weight = Float.parseFloat(weightString);
                    if (weight != 0) {
                        if (selectedUnit == Preferences.WeightUnit.POUNDS) {
                            // pounds to kilograms
                            weight = weight * 0.453592F;
                        }
                        if (weight != mBeacon.getWeight()) {
                            mBeacon.mWeight = weight;
                            infoChanged();
                        }
                    }

                } catch (NumberFormatException ex) {
                }
            }
        });
        mBreedSelector.setOnItemClickListener((parent, view, position, id) -> {
            // Picking a breed also sets the pet size from the remote breed data.
            RemoteFindsterBreed breed = mBreedSelector.getItem(position);
            mBeacon.mSize = breed.getPetSize();
            mBeacon.mBreed = new Breed(breed);
            infoChanged();
        });
        mBirthdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean skipInitial = mBeacon.getBirthday() == null;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Marks a change only when no birthday is stored or the selected position differs
                // from the stored date's index. This keeps the initial setSelection below from
                // counting as an edit; with no stored birthday the initial callback is skipped.
                if (skipInitial) {
                    skipInitial = false;
                    return;
                }
                if (mBeacon.getBirthday() == null || (mBeacon.getBirthday() != null && mBirthdayAdapter.getIndexForDate(mBeacon.getBirthday()) != position)) {
                    mBeacon.mBirthday = mBirthdayAdapter.getItem(position);
                    infoChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The radio groups are checked here before their listeners are attached further down.
        // Restoring type, gender and color therefore neither flags a change nor sends an LED
        // command.
        final Beacon.Type type = mBeacon.getType();
        if (type != null) {
            switch (type) {
                case DOG:
                    mTypeRadioGroup.check(R.id.info_type_dog);
                    break;
                case CAT:
                    mTypeRadioGroup.check(R.id.info_type_cat);
                    break;
                case OTHER:
                    mTypeRadioGroup.check(R.id.info_type_other);
                    break;
            }
            mBreedSelector.changeBreedType(type);
            mBreedSelector.setBreed(mBeacon.getBreed());
            mBreedSelector.getEditText().setHint("Your Pet's Breed");
            findViewById(R.id.info_breed_layout).setVisibility(type == Beacon.Type.OTHER ? View.GONE : View.VISIBLE);
        }

        final Beacon.Gender gender = mBeacon.getGender();
        if (gender != null) {
            switch (gender) {
                case MALE:
                    mGenderRadioGroup.check(R.id.info_gender_male);
                    break;
                case FEMALE:
                    mGenderRadioGroup.check(R.id.info_gender_female);
                    break;
            }
        }
        // Looks for the stored color in the palette, limited to the four buttons that exist. If
        // there is no match, no color button is checked.
        int beaconColor = mBeacon.getColorInt();
        int[] trinityLedColors = ResourceUtils.getColorArray(R.array.device_trinity_colors);
        int[] radioButtonIds = new int[]{R.id.info_color_1, R.id.info_color_2, R.id.info_color_3, R.id.info_color_4};
        for (int i = 0; i < trinityLedColors.length; i++) {
            if (i < radioButtonIds.length) {
                if (beaconColor == trinityLedColors[i]) {
                    mColorRadioGroup.check(radioButtonIds[i]);
                    break;
                }
            }
        }

        // Labels are taken from the birthday adapter in index order, so spinner positions match
        // its getItem and getIndexForDate.
        List<String> arrayList = new ArrayList<>();
        mBirthdayAdapter = new FindsterProfileBirthdaySelectorAdapter();
        int numberMessages = mBirthdayAdapter.getItemCount();
        for (int i = 0; i < numberMessages; i++) {
            arrayList.add(mBirthdayAdapter.getMessage(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.info_tab_spinner, arrayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBirthdaySpinner.setAdapter(adapter);

        if (mBeacon.getBirthday() != null) {
            mBirthdaySpinner.setSelection(mBirthdayAdapter.getIndexForDate(mBeacon.getBirthday()));
        }


        // Setting the text fires the name watcher, which flags nothing while the text equals the
        // stored name.
        mProfileNaNameEditText.setText(mBeacon.getName());
        Picasso.with(this).load(mBeacon.getImagePath() != null ? new File(mBeacon.getImagePath()) : null).
                fit().centerCrop().into(mProfileImage);

        // For display, kilograms are converted with the unit's factor and rounded up to a whole
        // number, so 3.2 shows as 4. Setting this text also runs the weight watcher, which
        // skips storing the shown value while restoringWeight is set.
        Preferences.WeightUnit selectedUnit = new Preferences().getWeightUnit();
        float weight = mBeacon.mWeight;
        if (selectedUnit == Preferences.WeightUnit.POUNDS) {
            weight *= Preferences.WeightUnit.POUNDS.getFactor();
        }
        if (weight != 0) {
            restoringWeight = true;
            mWeightEditText.setText(String.valueOf((int) Math.ceil(weight)));
            restoringWeight = false;
        }


        findViewById(R.id.info_name_image_layout).setOnClickListener(this);
        mGenderRadioGroup.setOnCheckedChangeListener(this);
        mTypeRadioGroup.setOnCheckedChangeListener(this);
        mColorRadioGroup.setOnCheckedChangeListener(this);
        // Beacons of model 0 get no color choice.
        if (mBeacon.getModel() == 0) {
            findViewById(R.id.info_color_layout).setVisibility(View.GONE);
        }
        customizeEditText(mProfileNaNameEditText);
        customizeEditText(mWeightEditText);
        customizeEditText(mWeightUnitText);
        customizeEditText(mBreedSelector.getEditText());


    }

    /**
     * Applies the shared text style and makes a tap on the right-hand drawable clear the field.
     */
    private void customizeEditText(EditText editText) {

        editText.setTextSize(15);
        editText.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
        editText.setHintTextColor(ResourceUtils.getColor(R.color.gray));
        editText.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));

        // tapping the right-hand drawable clears the text
        editText.setOnTouchListener((v, event) -> {
            EditText et = ((EditText) v);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (et.getCompoundDrawables()[2] != null) {
                    // event.getX is relative to the view, so the clear zone is the rightmost strip
                    // as wide as the drawable's bounds.
                    if (event.getX() >= (et.getRight() - et.getLeft() - et.getCompoundDrawables()[2].getBounds().width())) {
                        et.setText("");
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Only the first call has any effect: it sets the flag and reveals the save button.
     */
    private synchronized void infoChanged() {
        if (infoChanged) {
            return;
        }
        infoChanged = true;
        mSaveButton.setVisibility(View.VISIBLE);
    }

    private void save() {
        if (infoChanged) {
            // Edits are copied onto the beacon held by the data manager rather than saving the
            // working copy itself. updatedAt is stamped just before updateInfo.
            Beacon beacon = mBeaconDataManager.getBeaconByAddress(mBeacon.getAddress());
            beacon.mName = mBeacon.mName;
            String oldPath = beacon.getImagePath();
            if (photoChanged && oldPath != null && !oldPath.equals(mBeacon.getImagePath())) {
                new File(oldPath).delete();
            }
            beacon.mImageFilePath = mBeacon.mImageFilePath;
            beacon.mGender = mBeacon.mGender;
            beacon.mColor = mBeacon.mColor;
            beacon.mType = mBeacon.mType;
            beacon.mBreed = mBeacon.mBreed;
            beacon.mSize = mBeacon.mSize;
            beacon.mBirthday = mBeacon.mBirthday;
            beacon.mWeight = mBeacon.mWeight;
            // A breed whose pet type no longer matches the chosen type is dropped from the saved
            // beacon, though the working copy keeps it.
            if(mBeacon.mBreed != null && mBeacon.mType != null ){
                if(mBeacon.mBreed.getPetType() != mBeacon.mType.ordinal()){
                    beacon.mBreed = null;
                }
            }
            beacon.mUpdatedAt = new Date();
            mBeaconDataManager.updateInfo(beacon, true, photoChanged);
        }
        // Cleared even when nothing was saved, so the following exit finishes without asking.
        infoChanged = false;
        exit();

    }

    private void exit() {

        // With pending edits, "No" keeps the user on the screen. "Yes" restores the device LED to
        // the stored beacon's color and closes without saving.
        if (infoChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attention");
            builder.setMessage("You have unsaved changes, are you sure that you want to go back? All of your changes will be lost.");
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Beacon beacon = mBeaconDataManager.getBeaconByAddress(mBeacon.getAddress());
                    BluetoothMainController.instance().changeLedColor(beacon);
                    finish();
                }
            });
            builder.create().show();
        } else {
            finish();
        }
    }

    public static void start(Context context, Beacon beacon) {
        // A null context or beacon silently starts nothing.
        if (context == null || beacon == null) {
            return;
        }
        Intent intent = new Intent(context, InfoActivity.class);
        intent.putExtra(CHILDPET_SELECTED, beacon);
        context.startActivity(intent);
    }
}
