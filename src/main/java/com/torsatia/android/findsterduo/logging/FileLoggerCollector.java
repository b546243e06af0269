package com.torsatia.android.findsterduo.logging;

import com.torsatia.android.findsterduo.logging.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gathers the log files of a directory, oldest first, and bundles them into one text or zip file
 * beside them. The bundles do not end in the log extension, so they are never collected again.
 */
public class FileLoggerCollector {

    private final File logDir;

    public FileLoggerCollector(File logDir) {
        this.logDir = logDir;
    }

    public File[] getFiles() {
        File[] files = logDir.listFiles((dir, name) -> name.endsWith(FileLogger.FILE_EXTENSION));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return files;
    }

    /**
     * @return the files joined in order, or null when it could not be written
     */
    public File getAsSingleLogfile() {
        File result = new File(logDir, FileLogger.FILE_PATTERN + ".txt");
        try (OutputStream out = new FileOutputStream(result)) {
            for (File file : getFiles()) {
                try (InputStream in = new FileInputStream(file)) {
                    StreamUtils.copy(in, out);
                }
            }
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return a zip with one entry per file, or null when it could not be written
     */
    public File getAsZipLogfile() {
        File result = new File(logDir, FileLogger.FILE_PATTERN + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(result))) {
            for (File file : getFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    StreamUtils.copy(in, out);
                }
                out.closeEntry();
            }
            return result;
        } catch (IOException e) {
            return null;
        }
    }
}
