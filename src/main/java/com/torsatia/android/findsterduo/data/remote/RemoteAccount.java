/*
 * Groups an account's preferences, guardians, findsters, fences, profile and a rate-app flag as
 * public fields. Each list getter replaces a null list with a new empty ArrayList and stores it in
 * the field, so callers can add to or iterate the result without null checks.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.ArrayList;
import java.util.List;

public class RemoteAccount {

    public RemotePreferences preferences;
    public List<RemoteGuardian> guardians;
    public List<RemoteFindster> findsters;
    public List<RemoteFence> fences;
    public Boolean show_rate_app_alert;
    public RemoteProfile profile;

    public List<RemoteGuardian> getGuardians(){
        if (guardians==null)
            guardians = new ArrayList<>();

        return guardians;
    }

    public List<RemoteFindster> getFindsters(){
        if (findsters==null)
            findsters = new ArrayList<>();

        return findsters;
    }

    public List<RemoteFence> getFences(){
        if (fences==null)
            fences = new ArrayList<>();

        return  fences;
    }

    public boolean showRateAppDialog() {
        // A missing flag counts as false.
        return show_rate_app_alert != null && show_rate_app_alert;
    }
}
