/*
 * Backs a breed auto-complete field: typing filters breeds by the selected type and the entered
 * text. items is the list on display; it is the same list ArrayAdapter received, so ArrayAdapter's
 * clear and add edit it. tempItems is the full source that filtering reads. Call changeType before
 * typing so the next filter pass uses the right type; updateItems replaces both lists.
 */
package com.torsatia.android.findsterduo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;

import java.util.ArrayList;
import java.util.List;

public class BreedAdapter extends ArrayAdapter<RemoteFindsterBreed> {

    private int resourceId;
    private Context context;
    private List<RemoteFindsterBreed> items;
    /**
     * Replaced as a whole, never edited, because performFiltering reads it on Filter's worker
     * thread.
     */
    private volatile List<RemoteFindsterBreed> tempItems;
    private List<RemoteFindsterBreed> suggestions;
    private int typeSelected;

    public BreedAdapter(Context context, int resourceId, List<RemoteFindsterBreed> items) {
        super(context, resourceId, items);
        this.context = context;
        this.resourceId = resourceId;
        typeSelected = 0;
        this.items = items;
        // Separate copy kept as the filtering source
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    public void updateItems(List<RemoteFindsterBreed> updatedList) {
        // Clears and refills the shared display list and swaps in a new filtering source, so the
        // next filter pass sees the new data.
        items.clear();
        tempItems = new ArrayList<>(updatedList);
        suggestions.clear();
        items.addAll(updatedList);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // Inflation goes through an Activity, so the context must be one. Any exception in
                // this block is printed and the view is returned as it stands.
                convertView = ((Activity) context).getLayoutInflater().inflate(resourceId, parent, false);
            }

            RemoteFindsterBreed contact = getItem(position);
            TextView txtName = convertView.findViewById(R.id.breed_row_title);
            txtName.setText(contact.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public RemoteFindsterBreed getItem(int position) {
        // Returns null for a position outside the displayed list instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return breedFilter;
    }

    private Filter breedFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Puts the breed's name into the text field when a suggestion is chosen.
            return ((RemoteFindsterBreed) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Matching ignores case and keeps only breeds of the selected type. Prefix matches
                // are inserted at index 0, so they come before substring matches, in reverse
                // order. For example, with Beagle, Labrador and Basset and the text "b", the
                // result is Basset, Beagle, Labrador.
                ArrayList<RemoteFindsterBreed> suggestions = new ArrayList<>();
                for (RemoteFindsterBreed breed : tempItems) {
                    if (typeSelected == breed.getType()) {
                        if (breed.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            // Add breeds that starts with constraint string at the start of suggestions
                            suggestions.add(0, breed);
                        } else if (breed.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            // Add breeds contains constraint string
                            suggestions.add(breed);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint yields empty results, which publishResults turns into an empty
                // list.
                return new FilterResults();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            ArrayList<RemoteFindsterBreed> filteredList = (ArrayList<RemoteFindsterBreed>) results.values;
            if (results != null && results.count > 0) {
                // Rebuilds the shared display list from the filtered results through
                // ArrayAdapter's clear and add.
                clear();
                for (RemoteFindsterBreed breed : filteredList) {
                    add(breed);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };

    public void changeType(int typeSelected) {
        // Takes effect only on the next filter pass; the list shown now is not refiltered.
        this.typeSelected = typeSelected;
    }

}
