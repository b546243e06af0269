package com.torsatia.android.findsterduo.logging.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Custom stream utility.
 *
 */
public final class StreamUtils {

	private StreamUtils() {
		// Hidden constructor
	}

	/**
	 * Copies one stream to other.
	 *
	 * @param in
	 *            the input stream
	 * @param out
	 *            the output stream
	 * @throws IOException
	 *             if a problem has happened during the copy
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[8192];

		int bytesRead;
		// read returns -1 only at end of stream; a 0 or short read just writes fewer bytes.
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}

		// Neither stream is closed; the caller owns both.
		out.flush();
	}

}
