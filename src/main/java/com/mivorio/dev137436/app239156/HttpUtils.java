/*
 * Opens HTTP GET connections with redirects handled by hand, checks the response's MIME type, and
 * streams a body to a file while reporting progress. A caller opens with openConnection, may check
 * the type, then hands the connection to saveToFile, which disconnects it when done.
 */
package com.mivorio.dev137436.app239156;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class HttpUtils {

	private static final int MAX_REDIRECTS = 5;

	/**
	 * Told of a download's size and progress by saveToFile.
	 */
	public interface DownloadListener {
		/**
		 * Called first, with the response's length, or 0 when it is unknown.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * Called each time another getBufferSize() bytes have been saved. Returning true stops the
		 * download.
		 */
		boolean onProgress(long readBytes);

		int getBufferSize();
	}

	private HttpUtils() {
	}

	/**
	 * Opens a GET connection that accepts acceptHeader, following up to five redirects, also
	 * between http and https. Throws IOException when the server answers with an error status, so a
	 * connection is never returned for a failed request. userAgent may be null.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
	                                               int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URL target = new URL(url);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			// Redirects are followed in the loop instead, since HttpURLConnection does not follow
			// a redirect that switches between http and https.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// A 3xx with no Location, or the sixth redirect in a row, falls through to the status
			// check below and throws, because its status is not 2xx.
			if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
				connection.disconnect();
				// Resolves Location against the current URL, so a relative location such as
				// "/feed" keeps the current host.
				target = new URL(target, location);
				continue;
			}
			if (status < 200 || status >= 300) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new IOException("HTTP " + status + (message != null ? " " + message : "") + ": " + target);
			}
			return connection;
		}
	}

	/**
	 * True when the response's MIME type (parameters and case ignored) is one of mimeTypes.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		// Example: "Text/HTML; charset=utf-8" is cut to "Text/HTML" and matches "text/html". A
		// missing Content-Type returns false.
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
		for (String unacceptable : mimeTypes) {
			if (mimeType.equalsIgnoreCase(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the response body to file. A download that the listener stops or that fails leaves no
	 * file behind. The connection is closed in any case.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		long totalBytes = 0;
		String length = connection.getHeaderField("Content-Length");
		if (length != null) {
			try {
				// A missing or malformed Content-Length leaves the total at 0, which the listener
				// reads as unknown.
				totalBytes = Long.parseLong(length.trim());
			} catch (NumberFormatException e) {
				// Unknown length.
			}
		}
		listener.setTotalBytes(totalBytes);
		// A buffer size of zero or less becomes 1, so nextProgress always rises past readBytes.
		long step = Math.max(1, listener.getBufferSize());
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long readBytes = 0;
			long nextProgress = step;
			boolean stopped = false;
			int count;
			while (!stopped && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				readBytes += count;
				// Example: with a step of 100000 and full 8192-byte reads, the first report comes
				// at 106496 bytes (13 reads). The next threshold is 200000, so reports follow the
				// step, not the size of each read.
				if (readBytes >= nextProgress) {
					nextProgress += step;
					stopped = listener.onProgress(readBytes);
				}
			}
			// complete stays false when the listener stops the loop or an exception leaves the
			// try, and the finally block then deletes the partial file.
			complete = !stopped;
		} finally {
			// Streams are closed before the delete, and close swallows its own errors, so an
			// exception from the copy is the one that propagates.
			close(out);
			close(in);
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing more to do.
			}
		}
	}
}
