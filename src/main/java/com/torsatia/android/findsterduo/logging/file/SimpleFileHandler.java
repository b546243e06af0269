package com.torsatia.android.findsterduo.logging.file;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * A simple subclass of java.util.logging.FileHandler which uses a simpler
 * {@link SimpleLogFormatter} and appends an integer (rotating log) in the names
 * of the files.
 *
 */
public class SimpleFileHandler extends FileHandler {

	/**
	 * A constructor (in addition to the superclass one) that sets the right
	 * formatter.
	 *
	 * @param directory
	 *            the directory where the log files should be
	 * @param logName
	 *            the log name
	 * @param logFileExtension
	 *            the extension (including the dot)
	 * @throws IOException
	 *             if something fails
	 */
	public SimpleFileHandler(File directory, String logName, String logFileExtension) throws IOException {
		// %g is the generation number of java.util.logging.FileHandler, giving names like app0.log
		// to app24.log; each file caps at 1048576 bytes (1 MiB), 25 files rotate, and true appends
		// to an existing file instead of truncating it.
		super(directory.getAbsolutePath() + "/" + logName + "%g" + logFileExtension, 1048576, 25, true);

		// Replaces the default formatter, which for FileHandler is XML.
		setFormatter(new SimpleLogFormatter());
	}

}
