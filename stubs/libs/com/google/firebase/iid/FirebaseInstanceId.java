// Stand-in for Firebase instance ids: tokens are issued by Google Play services, not served here; none is issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public String getToken() { return null; }
}
