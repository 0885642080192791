package com.privator.ali_bnmhmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a {@link ProgressCallback}.
 */
public class FileFetcher {

	public interface ProgressCallback {
		/** Bytes to receive between two onProgress calls. */
		int getUpdateThreshold();

		void setTotalBytes(long totalBytes);

		/** Returns true to stop the fetch. */
		boolean onProgress(long progressBytes);
	}

	public static void fetch(String fromUri, File saveFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + fromUri);
			String contentType = connection.getContentType();
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
			callback.setTotalBytes(connection.getContentLengthLong());
			File parent = saveFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			// A cancelled or broken download leaves no partial file behind to pass for a whole one.
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveFile)) {
				byte[] buffer = new byte[8192];
				long total = 0, reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					if (total - reported >= callback.getUpdateThreshold()) {
						reported = total;
						if (callback.onProgress(total))
							return;
					}
				}
				complete = true;
				if (total != reported)
					callback.onProgress(total);
			} finally {
				if (!complete)
					saveFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
