// Stand-in for Instabug's log upload: the logs go to Instabug's servers, not served here; it keeps the last 500 lines as "L/message".
package com.instabug.library.logging;

import java.util.ArrayList;
import java.util.List;

public class InstabugLog {
    public static final List<String> lines = new ArrayList<>();

    private static void add(char level, String msg) {
        synchronized (lines) {
            if (lines.size() >= 500) lines.remove(0);
            lines.add(level + "/" + msg);
        }
    }

    public static void v(String msg) { add('V', msg); }
    public static void d(String msg) { add('D', msg); }
    public static void i(String msg) { add('I', msg); }
    public static void w(String msg) { add('W', msg); }
    public static void e(String msg) { add('E', msg); }
    public static void wtf(String msg) { add('A', msg); }
}
