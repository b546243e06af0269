/*
 * Response wrapper carrying only an open_url string.
 */
package com.torsatia.android.findsterduo.data.remote.nps;

public class NpsResponse {
    public String open_url;
}
