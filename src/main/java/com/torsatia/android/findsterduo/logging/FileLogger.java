/*
 * Wraps another Logging so that each call is first written at FINE level to a static
 * java.util.logging Logger as "tag -> msg", and then passed to the inherited method, which the
 * constructor gave the wrapped Logging. Every Throwable overload except v and d also appends the
 * stack trace to that record. Log files belong to a "logs" folder under the app cache directory;
 * the constructor sets up a FileLoggerPreparation for it and starts a thread that runs its prepare
 * step with the same Logger. The static helpers build a FileLoggerCollector over that folder to
 * list the files or package them as one text or zip file, and logAppInfo overwrites the
 * preparation's app log file with a dump.
 */
package com.torsatia.android.findsterduo.logging;

import android.content.Context;

import com.torsatia.android.findsterduo.logging.file.FileLoggerPreparation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

public class FileLogger extends RedirectedLogging {
    public static final String FOLDER_NAME = "logs";
    public static final String FILE_EXTENSION = ".log";
    public static final String FILE_PATTERN = "applog";
    /**
     * Shared by every instance; the background prepare step receives this same Logger.
     */
    private static final Logger logger = Logger.getLogger(FileLogger.class.getName());
    private final FileLoggerPreparation fileCreator;

    /**
     * Collects all log files and creates a single text file log.
     */
    public static File getLogAsSingleFile(Context context) {
        FileLoggerCollector fileLoggerCollector = new FileLoggerCollector(getLogDir(context));
        return fileLoggerCollector.getAsSingleLogfile();
    }

    /**
     * Collects all log files and creates a zip file log.
     */
    public static File getLogAsZipFile(Context context){
        FileLoggerCollector fileLoggerCollector = new FileLoggerCollector(getLogDir(context));
        return fileLoggerCollector.getAsZipLogfile();
    }

    /**
     * Returns all log files in the log directory.
     */
    public static File[] getLogFiles(Context context){
        FileLoggerCollector fileLoggerCollector = new FileLoggerCollector(getLogDir(context));
        return fileLoggerCollector.getFiles();
    }

    /**
     * Resolves to <cache dir>/logs, the one folder that both the collector helpers and the
     * preparation object use.
     */
    public static File getLogDir(Context context) {
        return new File(context.getCacheDir(),FOLDER_NAME);
    }

    public FileLogger(Context context){
        this(context,new SilentLogger());
    }

    public FileLogger(Context context, Logging logging) {
        super(logging);
        fileCreator = new FileLoggerPreparation(getLogDir(context));
        // The constructor returns without waiting, so log calls may arrive before prepare has
        // finished.
        prepareInBackground();
    }

    @Override
    public int v(String tag, String msg) {
        logger.fine(tag + " -> " + msg);
        return super.v(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        // Unlike the Throwable overloads from i onward, this one does not add the throwable's
        // trace to the FINE record.
        logger.fine(tag + " -> " + msg);
        return super.v(tag, msg, tr);
    }

    @Override
    public int d(String tag, String msg) {
        logger.fine(tag + " -> " + msg);
        return super.d(tag, msg);
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        logger.fine(tag + " -> " + msg);
        return super.d(tag, msg, tr);
    }

    @Override
    public int i(String tag, String msg) {
        logger.fine(tag + " -> " + msg);
        return super.i(tag, msg);
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        // The trace is concatenated directly after msg, with no separator between them.
        logger.fine(tag + " -> " + msg + getStackTraceString(tr));
        return super.i(tag, msg, tr);
    }

    @Override
    public int w(String tag, String msg) {
        logger.fine(tag + " -> " + msg);
        return super.w(tag, msg);
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        logger.fine(tag + " -> " + msg + getStackTraceString(tr));
        return super.w(tag, msg, tr);
    }

    @Override
    public int w(String tag, Throwable tr) {
        logger.fine(tag + " -> " + getStackTraceString(tr));
        return super.w(tag, tr);
    }

    @Override
    public int e(String tag, String msg) {
        logger.fine(tag + " -> " + msg);
        return super.e(tag, msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        logger.fine(tag + " -> " + msg + getStackTraceString(tr));
        return super.e(tag, msg, tr);
    }

    @Override
    public int e(String msg) {
        logger.fine(msg);
        return super.e(msg);
    }

    @Override
    public int e(String tag, Throwable tr) {
        // There is no " -> " separator here: the tag runs straight into the trace text.
        logger.fine(tag + getStackTraceString(tr));
        return super.e(tag, tr);
    }

    @Override
    public int e(Throwable tr) {
        logger.fine(getStackTraceString(tr));
        return super.e(tr);
    }

    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        logger.fine(tag + " -> " + msg + getStackTraceString(tr));
        return super.wtf(tag, msg, tr);
    }

    @Override
    public int wtf(String tag, Throwable tr) {
        logger.fine(tag + " -> " + getStackTraceString(tr));
        return super.wtf(tag, tr);
    }

    @Override
    public int wtf(String tag, String msg) {
        logger.fine(tag + " -> " + msg);
        return super.wtf(tag, msg);
    }

    @Override
    public int wtf(Throwable tr) {
        logger.fine(getStackTraceString(tr));
        return super.wtf(tr);
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        // Uses the Android formatter rather than the inherited one, so every trace in the FINE
        // records comes from android.util.Log.
        return android.util.Log.getStackTraceString(tr);
    }

    @Override
    public int logStackTrace(String message) {
        return super.logStackTrace(message);
    }

    @Override
    public void logAppInfo(String logDump) {
        try {
            File file = this.fileCreator.getAppLogFile();
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter without the append flag truncates the file, so each call replaces the
            // previous dump rather than adding to it.
            FileWriter fw = new FileWriter(file);
            try {
                fw.write(logDump);
            } finally {
                // The writer is closed even if write throws; the exception is swallowed below.
                fw.close();
            }
        } catch (IOException e) {
            // Write failures are ignored
        }
    }

    /**
     * Starts a new, unnamed thread per instance that is never joined, so each FileLogger
     * constructed runs the prepare step again.
     */
    private void prepareInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileCreator.prepare(logger);
            }
        }).start();
    }

}
