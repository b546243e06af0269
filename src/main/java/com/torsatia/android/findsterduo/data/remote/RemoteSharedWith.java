/*
 * Holds one sharing entry for a user: user id, email, share id, names, and reviewed and accepted
 * flags. Display names fall back to the email when no first name is set. Two entries are equal
 * when their share ids match.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteSharedWith {
    public Integer user_id;
    public String user_email;
    public Integer share_id;
    public String first_name;
    public String last_name;
    public Boolean reviewed;
    public Boolean accepted;

    public String getFullName(){
        // A null first name selects user_email alone; otherwise the last name is appended with a
        // space even if it is null.
        return (first_name==null) ? user_email : String.format("%s %s", first_name, last_name);
    }

    public String getName() {
        return (first_name==null) ? user_email : first_name;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(this == obj) return true;
        if(!(obj instanceof RemoteSharedWith)) return false;
        RemoteSharedWith other = (RemoteSharedWith) obj;

        // Unboxes both share_id values, so both entries need one set. Two separate Integer objects
        // holding 42 match here, which == on the wrappers would not guarantee.
        return this.share_id.intValue() == other.share_id.intValue();
    }

    @Override
    public String toString() {
        return String.format("RemoteSharedWith (%d) - %s %s, reviewed - %b, accepted - %b",
                share_id, first_name, last_name, reviewed, accepted);
    }
}
