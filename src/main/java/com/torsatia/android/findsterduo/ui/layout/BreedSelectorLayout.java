/*
 * Wraps an autocomplete text field and a progress indicator into one breed picker. On construction
 * it inflates its layout, attaches an empty BreedAdapter and, outside the layout editor, asks
 * RestClient for the breed list with itself as the callback. The success callback hands the loaded
 * breeds to the adapter, and the error callback only stops the progress indicator. Callers switch
 * between dog and cat lists with changeBreedType and read the user's entry back through getText or
 * getItem.
 */
package com.torsatia.android.findsterduo.ui.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.BreedAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Breed;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.interfaces.OnBreedLoadedListener;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.widget.BreedAutoCompleteTextView;
import com.torsatia.android.findsterduo.utils.Tools;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom view which gather all operations of a breed selector
 *
 * @see OnBreedLoadedListener
 */

public class BreedSelectorLayout extends LinearLayout implements OnBreedLoadedListener {

    private BreedAutoCompleteTextView breedAutoCompleteTextView;
    private ProgressView progressView;

    public BreedSelectorLayout(Context context) {
        super(context);
        init(context);
    }

    public BreedSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BreedSelectorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BreedSelectorLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here, so the child views exist before any public method is called.
     * The adapter starts with an empty list so the field works before the network reply arrives.
     */
    private void init(Context context) {
        inflate(context, R.layout.breed_selector, this);
        breedAutoCompleteTextView = findViewById(R.id.breed_selector_autocomplete);
        // Suggestions appear only after two characters have been typed.
        breedAutoCompleteTextView.setThreshold(2);
        breedAutoCompleteTextView.setAdapter(new BreedAdapter(getContext(), R.layout.breed_row, new ArrayList<RemoteFindsterBreed>()));
        progressView = findViewById(R.id.breed_selector_progress);
        progressView.setVisibility(View.GONE);
        // isInEditMode is true in the layout preview, where no network request is made.
        if (!isInEditMode()) {
            progressView.start();
            // Passing this as the listener routes the reply into onBreedLoadedListenerSuccess or
            // onBreedLoadedListenerError below.
            RestClient.instance().getBreeds(this);
        }
    }

    @Override
    public void onBreedLoadedListenerSuccess(List<RemoteFindsterBreed> breeds) {
        // Stops the progress indicator, then replaces the adapter's items. The cast holds because
        // init always installs a BreedAdapter.
        progressView.stop();
        ((BreedAdapter) breedAutoCompleteTextView.getAdapter()).updateItems(breeds);
    }

    @Override
    public void onBreedLoadedListenerError(com.torsatia.android.findsterduo.network.Error error) {
        // On failure the adapter keeps whatever items it already has, which at first is the empty
        // list from init.
        progressView.stop();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        breedAutoCompleteTextView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Position i refers to the adapter's current list, such as the position passed to the listener
     * set with setOnItemClickListener.
     */
    public RemoteFindsterBreed getItem(int i) {
        return ((BreedAdapter) breedAutoCompleteTextView.getAdapter()).getItem(i);
    }

    /**
     * Clears the text first so a breed typed for the previous type does not remain. Any type other
     * than DOG or CAT hides the field but keeps its space (INVISIBLE, not GONE) and closes the
     * keyboard. In every case the type's ordinal is then passed to the adapter's changeType.
     */
    public void changeBreedType(Beacon.Type type) {
        breedAutoCompleteTextView.setText("");
        switch (type) {
            case DOG:
                breedAutoCompleteTextView.setHint(R.string.profile_bread_dog_hint);
                breedAutoCompleteTextView.setVisibility(VISIBLE);
                break;
            case CAT:
                breedAutoCompleteTextView.setHint(R.string.profile_bread_cat_hint);
                breedAutoCompleteTextView.setVisibility(View.VISIBLE);
                break;
            default:
                breedAutoCompleteTextView.setVisibility(View.INVISIBLE);
                Tools.hideSoftKeyboard(getContext(), breedAutoCompleteTextView);
                break;
        }
        ((BreedAdapter) breedAutoCompleteTextView.getAdapter()).changeType(type.ordinal());
    }

    /**
     * A null breed leaves the current text unchanged.
     */
    public void setBreed(Breed breed) {
        if (breed != null) breedAutoCompleteTextView.setText(breed.getName());
    }

    /**
     * Surrounding whitespace is trimmed, so a field holding only spaces yields an empty string.
     */
    public String getText() {
        return breedAutoCompleteTextView.getText().toString().trim();
    }

    public EditText getEditText() {
        return breedAutoCompleteTextView;
    }
}
