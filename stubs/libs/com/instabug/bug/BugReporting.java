// Stand-in for Instabug's bug report screen: reports go to Instabug's servers, not served here; it counts the requests to show it.
package com.instabug.bug;

public class BugReporting {
    public static int shown;

    public static void show(int type) { shown++; }
}
