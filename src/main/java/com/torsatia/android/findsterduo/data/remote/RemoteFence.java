/*
 * Holds a fence record whose coordinates are a JSON string and converts between that string and
 * the local Fence model. getType maps a one-based type number onto Fence.Type. getJsonCoordinates
 * writes a circular fence as one object with lat, lon and radius, and any other fence as an array
 * of lat/lon objects. getLatLngFromJson and getValueFromJson read those two shapes back. A JSON
 * error is printed and leaves an empty string, a partial or empty list, or zero as the result.
 */
package com.torsatia.android.findsterduo.data.remote;

import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.utils.LL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFence{

    private static final String RADIUS_KEY = "radius";
    private static final String LON_KEY = "lon";
    private static final String LAT_KEY = "lat";

    public Integer id;
    public Integer user_id;

    public String name;
    public String coordinates;  //List (points on fence) or Map (Lat, Lng and Radius)
    public Integer type;
    public String uid;
    public Boolean active; //Active / deactive only
    public Boolean deleted; //Delete

    public Date created_at;
    public Date updated_at;


    @Override
    public String toString() {
        // Unset fields print as null through %d and %s.
        return String.format("RemoteFence: user_id: %d, name: %s, type: %d, uid: %s ", id, name, type, uid);
    }

    public static Fence.Type getType(int typeInt){

        // Converts the one-based number to a zero-based ordinal: typeInt 1 becomes ordinal 0, the
        // first Fence.Type constant.
        int typeOrdinal = typeInt - 1;

        Fence.Type newType;

        if (typeOrdinal == Fence.Type.CIRCULAR.ordinal()){

            newType = Fence.Type.CIRCULAR;

        }else
            if (typeOrdinal == Fence.Type.SAFE_ZONE.ordinal()){

                newType = Fence.Type.SAFE_ZONE;
            }else{

                // Any value matching neither ordinal, including 0, negative or out-of-range
                // numbers, falls back to DANGER_ZONE.
                newType = Fence.Type.DANGER_ZONE;
            }

        return newType;


    }

    public static String getJsonCoordinates(Fence fence){

        // Stays empty if a JSONException is thrown before a string is built.
        String jsonData = "";

        try{

            if (fence.getType() == Fence.Type.CIRCULAR){

                JSONObject jsonCircle = new JSONObject();
                // The centre is always written as 0.0, 0.0; only the radius from fence.getValue
                // carries data.
                jsonCircle.put(LAT_KEY, 0.0);
                jsonCircle.put(LON_KEY, 0.0);
                jsonCircle.put(RADIUS_KEY, fence.getValue());


                jsonData = jsonCircle.toString();

            }else{

                //Always List<> type
                JSONArray jsonCoordinates = new JSONArray();

                for (LL latLng : fence.getLatLngList()){

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put(LAT_KEY, latLng.getLatitude());
                    jsonObject.put(LON_KEY, latLng.getLongitude());

                    jsonCoordinates.put(jsonObject);
                }

                jsonData = jsonCoordinates.toString();

            }

        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return jsonData;
    }


    public static List<LL> getLatLngFromJson(String jsonData, Fence.Type type){

        List<LL> coordinateList = new ArrayList<>();

        // A circular fence has no point list, so it returns an empty list without parsing.
        if (type != Fence.Type.CIRCULAR){

            try{

                // The string must be a JSON array; a malformed entry or a missing lat or lon key
                // stops the loop, and the points added before it are kept.
                JSONArray jsonArray = new JSONArray(jsonData);

                for (int n = 0; n<jsonArray.length(); n++){

                    JSONObject jsonObject = jsonArray.getJSONObject(n);

                    double latitude = jsonObject.getDouble(LAT_KEY);
                    double longitude = jsonObject.getDouble(LON_KEY);

                    coordinateList.add(new LL(latitude, longitude));
                }

            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }

        return coordinateList;
    }

    public static int getValueFromJson(String jsonData, Fence.Type type){

        if (type == Fence.Type.CIRCULAR){

            try{

                // Reads the radius from the object shape written by getJsonCoordinates;
                // non-circular types and parse failures both return 0.
                return new JSONObject(jsonData).getInt(RADIUS_KEY);

            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }

        return 0;
    }

}
