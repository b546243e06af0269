/*
 * Adapts a list of beacons to a spinner, drawing two different row layouts from the same list. The
 * closed spinner shows each beacon's suffixed name followed by " Activity", while the open
 * dropdown rows show the plain name beside a circular photo loaded from the beacon's image file.
 * Both view methods index the stored list directly by position and inflate a new row on every call
 * rather than reusing the recycled one.
 */
package com.torsatia.android.findsterduo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.droidparts.Injector;

public class ActivitySpinnerAdapter extends ArrayAdapter<Beacon> {

    public Resources res;
    LayoutInflater inflater;
    /**
     * Same list handed to the superclass; both view methods read beacons from it by position.
     */
    private List<Beacon> data;

    public ActivitySpinnerAdapter(Context context, List<Beacon> _data) {

        /********** Take passed values **********/
        super(context, R.layout.spinner_row, _data);
        data = _data;

        /***********  Layout inflater for the row layouts **********************/
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override public View getDropDownView(int position, View row, ViewGroup parent) {

        // A new row is inflated on each call; the passed-in recycled row is not reused.
        View rowView = inflater.inflate(R.layout.spinner_row_dropdown, parent, false);
        TextView tv = (TextView) rowView.findViewById(R.id.spinner_row_dropdown_text);
        CircularImageView iv = (CircularImageView) rowView.findViewById(R.id.spinner_row_dropdown_image);

        Beacon beacon = data.get(position);
        tv.setText(data.get(position).getName());

        // The beacon type's avatar is shown while the image file loads, and fit with centerCrop
        // scales the photo to fill the circular view.
        Picasso.with(Injector.getApplicationContext()).load(new File(beacon.getImagePath())).fit().centerCrop().placeholder(beacon.getType().avatar()).into(iv);

        return rowView;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.spinner_row, parent, false);
        TextView tv = (TextView) rowView.findViewById(R.id.spinner_row_text);
        // The closed spinner label appends " Activity" to the beacon's suffixed name.
        tv.setText(data.get(position).getNameWithSufix() + " Activity");
        return rowView;
    }

}
