/*
 * Holds one share invitation with owner and findster details as public fields.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteInvite {

    public Integer share_id;

    public Integer owner_id;

    public String owner_first_name;

    public String owner_last_name;

    /**
     * This is a primitive int, so it reads 0 rather than null when unset.
     */
    public int findster_id;

    public String findster_name;
}
