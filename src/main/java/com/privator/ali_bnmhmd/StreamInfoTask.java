package com.privator.ali_bnmhmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page "/7.html" of a live stream's server in the background and hands the
 * parsed {@link StreamMetadata} to a {@link DownloadListener}. The page is one comma-separated line,
 * usually inside &lt;body&gt;: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title.
 */
public class StreamInfoTask extends MetadataTask<String, StreamMetadata> {

	/** The status page could not be fetched. */
	public static final int ERROR_DOWNLOAD = -1;
	/** The page is not a status line. */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	public interface DownloadListener {
		/**
		 * Called on the main thread with the stream's metadata, or {@link StreamMetadata#empty()}
		 * after {@link #onError}.
		 */
		void onMetadata(StreamMetadata metadata);

		/**
		 * Called on the main thread, before onMetadata, when no metadata could be had.
		 *
		 * @param html for {@link #ERROR_DOWNLOAD} and {@link #ERROR_NOT_STATUS_PAGE}, the stream
		 *             URL that failed.
		 * @param statusCode a negative error code.
		 */
		void onError(String html, int statusCode);
	}

	private final DownloadListener listener;
	private String errorText;
	private int errorCode;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		String streamUrl = params[0];
		StreamMetadata metadata;
		try {
			metadata = parse(download(getStatusPageUrl(streamUrl)));
			if (metadata == null)
				errorCode = ERROR_NOT_STATUS_PAGE;
		} catch (IOException e) {
			metadata = null;
			errorCode = ERROR_DOWNLOAD;
		}
		if (metadata == null)
			errorText = streamUrl;
		return metadata;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		if (result == null) {
			listener.onError(errorText, errorCode);
			result = StreamMetadata.empty();
		}
		listener.onMetadata(result);
	}

	/**
	 * The status page of the server a stream comes from, e.g. "http://host:8000/7.html" for
	 * "http://host:8000/stream".
	 */
	static URL getStatusPageUrl(String streamUrl) throws IOException {
		URL url = new URL(streamUrl);
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
	}

	private static String download(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The server sends the stream itself instead of the page to a client that is not a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Parses a status page; null when it is not a status line.
	 */
	static StreamMetadata parse(String page) {
		String text = page;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		if (start >= 0) {
			int end = lower.indexOf("</body>", start);
			text = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
		}
		// The song title may itself hold commas.
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.totalListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.streamName = fields[6].trim();
		return metadata;
	}
}
