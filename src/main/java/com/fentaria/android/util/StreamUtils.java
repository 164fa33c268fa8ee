/*
 * Stream helpers: closing several resources quietly, a chunked copy that reports bytes copied, and
 * reading a whole stream into a UTF-8 string. The copy and read methods leave their streams open
 * for the caller to close.
 */
package com.fentaria.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	private final static int BUFFER_SIZE = 1500;
	/**
	 * Null entries are skipped, and an IOException from one close does not stop the rest from
	 * closing.
	 */
	public static void closeQuietly(Closeable ... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
	}
	
	/*
	 * Copies stream, returns the number of bytes copied.
	 */
	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
            // Each chunk of up to BUFFER_SIZE bytes is flushed before the next read.
            os.flush();
			total += count;
		}
		return total;
	}
	
	public static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buffer[] = new byte[BUFFER_SIZE];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Decoding happens once after all bytes are gathered, so a multibyte character split
		// across two reads still decodes correctly.
		return out.toString("utf-8");
	}
}
