package com.torsatia.android.findsterduo.logging.file;

import com.torsatia.android.findsterduo.logging.FileLogger;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the log directory and attaches the rotating file handler to a logger, once per logger.
 */
public class FileLoggerPreparation {

    private static final String APP_INFO_NAME = "appinfo";

    private final File logDir;

    public FileLoggerPreparation(File logDir) {
        this.logDir = logDir;
    }

    public void prepare(Logger logger) {
        synchronized (logger) {
            for (Handler handler : logger.getHandlers()) {
                if (handler instanceof SimpleFileHandler) return;
            }
            try {
                logDir.mkdirs();
                logger.addHandler(new SimpleFileHandler(logDir, FileLogger.FILE_PATTERN, FileLogger.FILE_EXTENSION));
                // FileLogger writes at FINE, below the INFO level a logger inherits by default.
                logger.setLevel(Level.ALL);
                logger.setUseParentHandlers(false);
            } catch (IOException e) {
                // no file logging then
            }
        }
    }

    /**
     * The app info dump; it ends in the log extension so it is sent along with the logs.
     */
    public File getAppLogFile() {
        return new File(logDir, APP_INFO_NAME + FileLogger.FILE_EXTENSION);
    }
}
