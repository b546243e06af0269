// Stand-in for Instabug's user identity: its work happens on Instabug's servers, not served here; it keeps the identified user.
package com.instabug.library;

public class Instabug {
    public static String userName, userEmail;

    public static void identifyUser(String name, String email) { userName = name; userEmail = email; }

    /** No user attributes are kept here, so there is nothing to clear. */
    public static void clearAllUserAttributes() {}

    public static void logoutUser() { userName = userEmail = null; }
}
