package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one file per queued intent, sending each state change as a local broadcast that
 * carries the starting intent's extras.
 */
public class FileDownloader extends IntentService {

	volatile ProgressNotifier progressListener;
	LocalBroadcastManager localBroadcastManager;

	// Using volatile here so they are always up to date and access is atomic.
	private volatile boolean cancelled;
	private volatile String currentUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel this service
	 */
	@Override
	public void onDestroy() {
		// Both flags are set so a fetch still running sees the cancel at its next progress
		// callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel acts at once instead of waiting behind the running
		// download; the superclass still queues the intent afterwards.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				// With no EXTRA_FROM_URI any running task is cancelled and timestamps are not
				// checked; an empty string never matches, so it cancels nothing.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Example: a cancel stamped 100 for a task stamped 200 is ignored; a stamp of 0 on
				// either side always passes this check.
				final long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel request older than the current task is ignored
				boolean timestampValid = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
				// Only cancel current service if either no fromUri value is given or the current value matches
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// Reports the URI of the running task, not the request's, with the cancel
					// intent's extras copied in.
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued copy is not a download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Written here on the worker thread and read by onStartCommand on the main thread. A
		// missing timestamp stays 0 and lets any cancel through.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri != null && toPath != null) {
			// Download file
			File file = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancel flag is checked first, so a cancelled download is never reported as
			// downloaded. A null file means download already sent an error.
			if (cancelled)
				broadcastCancelled(currentUri, intent);
			else if (file != null) {
				// Notify success
				broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * Downloads a url to file.
	 *
	 * @param fromUri                   The URI source from which to download the file.
	 * @param toPath                    The path to download the file to.
	 * @param acceptHeader              The accept header field to send or null if not required.
	 * @param unacceptableMimeTypes     A list of mime types which should be rejected.
	 * @param overwrite                 Whether to overwrite existing file or not.
	 * @param baseIntent                The {@link Intent} used to start download. We'll copy extras from this
	 *                                  in to final result (if any)
	 * @return File                     The file downloaded, the existing file if not overwritten, otherwise null
	 *                                  if there was an error.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
		boolean overwrite, Intent baseIntent) {
		if (fromUri != null && toPath != null) {
			File saveFile = new File(toPath);
			if (saveFile.isDirectory()) {
				final String filename = URLUtil.guessFileName(fromUri, null, null);
				// This exception is thrown outside the try below, so it leaves onHandleIntent
				// uncaught and no error broadcast is sent.
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				saveFile = new File(saveFile, filename);
			}
			// An existing file is returned without fetching or a downloading broadcast; the caller
			// then reports it as downloaded.
			if (!overwrite && saveFile.exists())
				return saveFile;

			// Hold a WifiLock so that we stay connected to WiFi during the download
			WifiManager.WifiLock wifiLock =
				((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
					WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock
					// however many acquires ran.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException uoe) {
						// A failed acquire is only logged; the download proceeds without the lock,
						// and the isHeld check below skips the release.
						uoe.printStackTrace();
					}
				}
				// Notify downloading
				broadcastDownloading(fromUri, saveFile.getAbsolutePath(), baseIntent);

				// Assigned before fetching so a cancel from the main thread can flag this
				// notifier; it gets its own copy of the intent.
				progressListener = new ProgressNotifier(fromUri, new Intent(baseIntent));
				FileFetcher.fetch(fromUri, saveFile, acceptHeader, unacceptableMimeTypes,
						progressListener);
				// The caller checks cancelled before treating this file as a success.
				return saveFile;
			} catch (IOException e) {
				e.printStackTrace();
				// The message can be null, in which case the error broadcast carries no text.
				broadcastError(fromUri, e.getMessage(), baseIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return null;
	}

	/**
	 * Tell interested would-be listeners that the download was cancelled.
	 *
	 * @param fromUri                   The source URI
	 * @param baseIntent                The original intent that kicked off the load
	 */
	private void broadcastCancelled(String fromUri, Intent baseIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null && baseIntent.getExtras() != null)
			intent.putExtras(baseIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell interested would-be listeners that the download failed.
	 *
	 * @param fromUri                   The source URI
	 * @param errorMessage              The error message
	 * @param baseIntent                The original intent that kicked off the load
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			intent.putExtras(baseIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell interested would-be listeners that the download was completed.
	 *
	 * @param fromUri                   The source URI
	 * @param toPath                    The file path
	 * @param baseIntent                The original intent that kicked off the load
	 */
	private void broadcastDownloaded(String fromUri, String toPath, Intent baseIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			intent.putExtras(baseIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell interested would-be listeners that downloading is in progress.
	 *
	 * @param fromUri                   The source URI
	 * @param toPath                    The file path
	 * @param baseIntent                The original intent that kicked off the load
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent baseIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			intent.putExtras(baseIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell interested would-be listeners how the download is going.
	 *
	 * @param fromUri                   The source URI
	 * @param progressBytes             The number of bytes received so far
	 * @param totalBytes                The total number of bytes.
	 * @param baseIntent                The {@link Intent} used to start download. We'll copy extras from this
	 *                                  in to final result (if any).
	 */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Provides progress and cancellation notifications to download when it occurs. Handles throttling
	 */
	private final class ProgressNotifier implements FileFetcher.ProgressCallback {
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent intent;

		ProgressNotifier(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		/**
		 * Example: a 100 MB total gives 5,242,880 bytes; 10 MB gives 524,288, so the 2,097,152
		 * minimum applies, as it does while totalBytes is still 0 or negative.
		 */
		@Override
		public final int getUpdateThreshold() {
			// 5% but not less than minimum
			return Math.max((int)(totalBytes * 0.05), 1024 * 2048);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				// Only notify if not cancelled
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}
			// Returning true asks the fetcher to stop. This flag is the notifier's own and is set
			// alongside the service's flag.
			return cancelled;
		}
	}

	// BROADCAST INTENT ACTIONS
	/**
	 * Downloading in progress.
	 */
	public static final String BROADCAST_PROGRESS = "com.privator.ali_bnmhmd.FileDownloader.broadcast.PROGRESS";
	/**
	 * Downloading started.
	 */
	public static final String BROADCAST_DOWNLOADING =
		"com.privator.ali_bnmhmd.FileDownloader.broadcast.DOWNLOADING";
	/**
	 * Downloading finished.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.privator.ali_bnmhmd.FileDownloader.broadcast.DOWNLOADED";
	/**
	 * Downloading cancelled.
	 */
	public static final String BROADCAST_CANCELLED = "com.privator.ali_bnmhmd.FileDownloader.broadcast.CANCELLED";
	/**
	 * Downloading error.
	 */
	public static final String BROADCAST_ERROR = "com.privator.ali_bnmhmd.FileDownloader.broadcast.ERROR";

	// ACTIONS YOU CAN SEND TO THIS INTENT SERVICE
	/**
	 * Cancel the download.
	 * NB. If you specify {@link #EXTRA_FROM_URI} the download is only cancelled if it matches the
	 * currently executing one.
	 */
	public static final String ACTION_CANCEL = "com.privator.ali_bnmhmd.FileDownloader.action.CANCEL";

	// EXTRA PARAMS
	/**
	 * {@link String} from-url address to download file from.
	 * Required for {@link #ACTION_CANCEL}, {@link #BROADCAST_PROGRESS}, {@link #BROADCAST_DOWNLOADING},
	 * {@link #BROADCAST_DOWNLOADED}, {@link #BROADCAST_CANCELLED} and {@link #BROADCAST_ERROR}.
	 */
	public static final String EXTRA_FROM_URI = "com.privator.ali_bnmhmd.extra.FROM_URI";
    /**
     * {@link String} The accept header parameter value to send in http get request if not null
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.privator.ali_bnmhmd.extra.ACCEPT_HEADER";
    /**
     * {@link java.util.ArrayList} of MIME type values which will be rejected.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.privator.ali_bnmhmd.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * {@link String} to-path to save file as or in the case of a directory then the file will be
	 * saved in that directory.
	 * Required for requests with {@link #EXTRA_FROM_URI}, {@link #BROADCAST_DOWNLOADING}
	 * and {@link #BROADCAST_DOWNLOADED}.
	 */
	public static final String EXTRA_TO_PATH = "com.privator.ali_bnmhmd.extra.TO_PATH";
	/**
	 * {@link String} error message to accompany errors.
	 * Required for {@link #BROADCAST_ERROR}.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.privator.ali_bnmhmd.extra.ERROR_MESSAGE";
	/**
	 * {@link Boolean} Set true to overwrite existing file or false to skip download if file exists.
	 * Optional for {@link #EXTRA_FROM_URI}.
	 */
	public static final String EXTRA_OVERWRITE = "com.privator.ali_bnmhmd.extra.OVERWRITE";
	/**
	 * {@link Long} Task timestamp. A cancel request older than the current task is ignored.
	 * Optional for {@link #EXTRA_FROM_URI}.
	 */
	public static final String EXTRA_TIMESTAMP = "com.privator.ali_bnmhmd.extra.TIMESTAMP";
	/**
	 * {@link Long} Number of bytes downloaded so far. Sent with {@link #BROADCAST_PROGRESS}.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.privator.ali_bnmhmd.extra.PROGRESS_BYTES";
	/**
	 * {@link Long} Total file size in bytes. Sent with {@link #BROADCAST_PROGRESS}.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.privator.ali_bnmhmd.extra.TOTAL_BYTES";
}
