/*
 * Holds a refresh and an access token string as public fields.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteAccess {

    public String refresh;
    public String access;

}
