/*
 * Holds one guardian device record as public fields, with toString as its only logic. The three
 * maze mask fields start with fixed default values that stay in place until something assigns
 * them; all other fields start as null.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.Date;

public class RemoteGuardian{
    public Integer id;

    public String serial;

    public String secret;

    public String mac;

    public String fw_version;

    public Integer battery_profile;

    public Integer user_id;

    public Long maze_address;

    public Long maze_domain_mask = 4294967040L;

    public Integer maze_guardian_mask = 192;

    public Integer maze_findster_mask = 63;

    public Boolean deleted;

    public Boolean fetch_care_subscription;

    public Integer hardware_model;

    public String uid;

    public Date created_at;

    public Date updated_at;

    @Override
    public String toString() {
        // Builds a one-line summary from id, mac, serial, firmware version and uid. The secret,
        // battery, user and maze fields are left out.
        return "RemoteGuardian - " +
                "Rid:" + id +
                "Mac: " + mac +
                ", Serial: " + serial +
                ", Version: " + fw_version +
                ", Uid: "   + uid;
    }
}
