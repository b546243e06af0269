// Stand-in for Intercom's admin model: admins live on Intercom's servers, not served here; only the empty value is used.
package io.intercom.android.sdk.models;

public class LastParticipatingAdmin {
    public static final LastParticipatingAdmin NULL = new LastParticipatingAdmin();
}
