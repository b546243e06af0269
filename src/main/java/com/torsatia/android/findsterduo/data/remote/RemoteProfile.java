/*
 * Holds a profile image reference and a verified flag.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteProfile{

    public String image;
    public Boolean verified;

    public String getImage(){
        return image;
    }

    public boolean isVerified() {
        // Null counts as not verified.
        return verified != null && verified;
    }
}
