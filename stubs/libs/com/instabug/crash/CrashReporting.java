// Stand-in for Instabug's crash reporting: reports go to Instabug's servers, not served here; it keeps the reported exceptions.
package com.instabug.crash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrashReporting {
    public static final List<Throwable> reported = Collections.synchronizedList(new ArrayList<>());

    public static void reportException(Throwable t) { reported.add(t); }

    public static void reportException(Throwable t, String message) { reported.add(t); }
}
