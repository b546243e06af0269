/*
 * Describes a pet breed with a type and height and weight ranges, derives a size class from
 * average height, and round-trips its fields through Android ContentValues under breed_-prefixed
 * keys.
 */
package com.torsatia.android.findsterduo.data.remote;

import android.content.ContentValues;

import com.torsatia.android.findsterduo.data.local.Beacon;

public class RemoteFindsterBreed {

    public Long id;
    public String name;
    public Integer pet_type;
    public Float height_low;
    public Float height_high;
    public Float weight_low;
    public Float weight_high;

    public String getName(){
        return name;
    }

    public int getType(){
        return pet_type != null ? pet_type.intValue() : 0;
    }

    public float getAvgHeight(){

        // Null bounds are replaced by 0 in the fields themselves, so this call changes the object;
        // if one bound is missing the average is half the other. Example: low null and high 30
        // give 15.
        if (height_low == null)
            height_low = Float.valueOf(0);

        if (height_high == null)
            height_high = Float.valueOf(0);

        return (height_low + height_high) / 2f;
    }

    public Beacon.Size getPetSize(){
        float avgHeight = getAvgHeight();

        Beacon.Size beaconSize;
        // Below 15 is SMALL, 15 up to but not including 25 is MEDIUM, and 25 or more is LARGE; a
        // breed with no heights averages 0 and is SMALL. Example: 20 and 32 average 26, which is
        // LARGE.
        if (avgHeight < 15f)
            beaconSize = Beacon.Size.SMALL;
        else
        if (avgHeight < 25f)
            beaconSize = Beacon.Size.MEDIUM;
        else
            beaconSize = Beacon.Size.LARGE;

        return beaconSize;
    }

    public boolean setContentValues(ContentValues contentValues){

        if (contentValues == null)
            return false;

        // A missing key leaves null in the matching field, replacing any earlier value.
        id = contentValues.getAsLong("breed_id");
        name = contentValues.getAsString("breed_name");
        pet_type = contentValues.getAsInteger("breed_pet_type");
        height_low = contentValues.getAsFloat("breed_height_low");
        height_high = contentValues.getAsFloat("breed_height_high");
        weight_low = contentValues.getAsFloat("breed_weight_low");
        weight_high = contentValues.getAsFloat("breed_weight_high");

        // Success only means breed_id was present and readable as a Long; the other fields may
        // still be null.
        return id != null ? true : false;
    }

    public ContentValues getContentValues(){

        ContentValues contentValues = new ContentValues();

        // These keys match the ones read by setContentValues, so passing this result there
        // restores the same fields.
        contentValues.put("breed_id", id);
        contentValues.put("breed_name", name);
        contentValues.put("breed_pet_type", pet_type);
        contentValues.put("breed_height_low", height_low);
        contentValues.put("breed_height_high", height_high);
        contentValues.put("breed_weight_low", weight_low);
        contentValues.put("breed_weight_high", weight_high);

        return contentValues;
    }

    @Override
    public String toString() {

        return "Breed - " + getName();
    }
}
