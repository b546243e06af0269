/*
 * Holds whether a user has access to a service.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteUserService {

    public Boolean has_access;

    public boolean hasAccessToService() {
        // Null counts as no access.
        return this.has_access != null && this.has_access;
    }
}
