/*
 * Carries a findster id and an email address for a share request.
 */
package com.torsatia.android.findsterduo.data.remote;

public class SendShare {

    public Long findster_id;

    public String email;
}
