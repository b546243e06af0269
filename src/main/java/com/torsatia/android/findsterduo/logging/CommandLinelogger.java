/*
 * Writes log calls to the process's standard streams for use outside Android: v, d and i print
 * "tag - msg" to System.out, w and e print to System.err, and any Throwable argument is handed to
 * e(Throwable), which prints its stack trace. The wtf overloads delegate to the matching e
 * overloads. Every int-returning method ends up returning 0, and logAppInfo discards its input.
 */
package com.torsatia.android.findsterduo.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommandLinelogger implements Logging {

    @Override
    public int v(String tag, String msg) {
        System.out.println(tag + " - " + msg);
        return 0;
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        System.out.println(tag + " - " + msg);
        e(tr);
        return 0;
    }

    @Override
    public int d(String tag, String msg) {
        System.out.println(tag + " - " + msg);
        return 0;
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        System.out.println(tag + " - " + msg);
        e(tr);
        return 0;
    }

    @Override
    public int i(String tag, String msg) {
        System.out.println(tag + " - " + msg);
        return 0;
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        System.out.println(tag + " - " + msg);
        e(tr);
        return 0;
    }

    @Override
    public int w(String tag, String msg) {
        // Only the message reaches System.err here; unlike the other overloads, this one does not
        // print the tag.
        System.err.println(msg);
        return 0;
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        System.err.println(tag + " - " + msg);
        e(tr);
        return 0;
    }

    @Override
    public int w(String tag, Throwable tr) {
        // Tag and throwable text are joined with no separator and no stack trace, so tag "Net" and
        // a message-less IOException print as "Netjava.io.IOException".
        System.err.println(tag + tr.toString());
        return 0;
    }

    @Override
    public int e(String tag, String msg) {
        System.err.println(tag + " - " + msg);
        return 0;
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        System.err.println(tag + " - " + msg);
        e(tr);
        return 0;
    }

    @Override
    public int e(String msg) {
        System.err.println(msg);
        return 0;
    }

    @Override
    public int e(String tag, Throwable tr) {
        // The tag is not printed; only the throwable's stack trace is.
        e(tr);
        return 0;
    }

    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        return e(tag,msg,tr);
    }

    @Override
    public int wtf(String tag, Throwable tr) {
        return e(tag,tr);
    }

    @Override
    public int wtf(String tag, String msg) {
        return e(tag,msg);
    }

    @Override
    public int wtf(Throwable tr) {
        return e(tr);
    }

    @Override
    public int logStackTrace(String message) {
        // A fresh Throwable captures the call stack at this point, so the printed trace shows who
        // called logStackTrace; the message is printed after it.
        new Throwable().fillInStackTrace().printStackTrace();
        System.err.println(message);
        return 0;
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);

        tr.printStackTrace(pw);

        // Besides returning the trace, this also echoes it to System.err.
        System.err.println(errors.toString());
        return errors.toString();
    }

    @Override
    public int e(Throwable tr) {
        tr.printStackTrace();
        return 0;
    }

    @Override
    public void logAppInfo(String logDump) {

    }
}
