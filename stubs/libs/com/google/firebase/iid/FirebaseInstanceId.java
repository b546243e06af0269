// Stand-in for Firebase instance ids: they are issued by Google Play services, not served here; the id is fixed.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public String getId() { return "local-instance-id"; }
}
