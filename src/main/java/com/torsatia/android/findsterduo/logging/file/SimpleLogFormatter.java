package com.torsatia.android.findsterduo.logging.file;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A simple {@link Formatter} replacement for verbose
 * {@link java.util.logging.SimpleFormatter} that simply writes the date of
 * message and message content.
 *
 */
public class SimpleLogFormatter extends Formatter {

	/**
	 * The pattern has no year, so entries from different years sort and read the same.
	 */
	private static final String DATE_PATTERN = "MM dd - HH:mm:ss";

	/**
	 * SimpleDateFormat is not thread-safe and this one instance is static, shared by every
	 * formatter and handler.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());

	/**
	 * Format the given {@link LogRecord}.
	 * <p>
	 * The returned string has format like "[date] [message] LF".
	 *
	 * @param record
	 *            the log record to be formatted.
	 * @return a formatted log record string.
	 *
	 * @see Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord record) {
		// 1000 is only an initial capacity; longer messages grow the builder.
		StringBuilder result = new StringBuilder(1000);

		// formatMessage applies any resource bundle and parameters of the record; the level,
		// logger name and thrown exception are not written.
		result.append(formatter.format(new Date(record.getMillis()))).append(' ')
				.append(formatMessage(record)).append('\n');

		return result.toString();
	}

}
