/*
 * Holds one share entry: its id, a first and last name, and reviewed and accepted flags.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteShareInfo {
    public Integer share_id;
    public String first_name;
    public String last_name;
    public Boolean reviewed;
    public Boolean accepted;

    public String getFullName(){
        // Joins the two names with one space; a null part is printed as the text null by
        // String.format.
        return String.format("%s %s", first_name, last_name);
    }

    @Override
    public String toString() {
        // %d prints null for a null share_id, and %b prints false for a null flag, so this never
        // throws on unset fields.
        return String.format("RemoteShareInfo (%d) %s %s, reviewed - %b, accepted - %b",
                share_id, first_name, last_name, reviewed, accepted);
    }
}
