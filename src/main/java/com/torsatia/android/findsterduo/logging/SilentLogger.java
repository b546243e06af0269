package com.torsatia.android.findsterduo.logging;

/**
 * {@link Logging} implementation that does nothing.
 *
 */
public class SilentLogger implements Logging {

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int w(String tag, String msg, Throwable tr) {
		// Returns 0 as the count of bytes written, since nothing is logged; every other int log
		// method here does the same.
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int w(String tag, String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int w(String tag, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int v(String tag, String msg, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int v(String tag, String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int e(String tag, String msg, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int e(String tag, String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int e(String tag, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int e(Throwable tr) {
		// This overload has no tag, so a tag-based filter would have nothing to match on; here it
		// is simply ignored.
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int e(String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int i(String tag, String msg, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int i(String tag, String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int d(String tag, String msg, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int d(String tag, String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int wtf(String tag, String msg, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int wtf(String tag, String msg) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int wtf(String tag, Throwable tr) {
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int wtf(Throwable tr) {
		// Callers get 0 from every wtf variant as well, so a return value cannot tell a silent
		// logger from one that wrote nothing.
		return 0;
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public void logAppInfo(String appVersion) {
		// Do nothing
	}

	/**
	 * Non-log method that returns an empty string.
	 */
	@Override
	public String getStackTraceString(Throwable tr) {
		// An empty string rather than null, so callers can concatenate or measure the result
		// without a null check.
		return "";
	}

	/**
	 * Log method that does nothing.
	 */
	@Override
	public int logStackTrace(String stacktrace) {
		// Accepts any string, including null, because the argument is never read.
		return 0;
	}

}
