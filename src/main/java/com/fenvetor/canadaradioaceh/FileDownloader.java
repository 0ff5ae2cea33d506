/*
 * Keeps every open request in one shared list. The list is guarded by its own monitor, because the
 * main thread adds to it and cancels entries while workers remove finished ones. Each worker
 * streams the body into a ".part" file and renames it to the target only on success. It then
 * removes its request, sends the one result broadcast and posts stopIfIdle to the main thread.
 * Cancelling sets the request's flag and disconnects its live connection, so a blocked read ends
 * early. The service stops itself through the last start id once the list is empty.
 */
package com.fenvetor.canadaradioaceh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads files over HTTP, each request on a worker thread of AsyncTask's pool. A start intent without an
 * action is a request (FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, OVERWRITE, plus
 * any extras to echo back); action CANCEL (FROM_URI, TIMESTAMP) cancels the URL's requests made up
 * to TIMESTAMP, queued or running. Results are local broadcasts: DOWNLOADING and PROGRESS while a
 * file is written, then exactly one of DOWNLOADED, CANCELLED or ERROR per request.
 */
public class FileDownloader extends Service {

	/**
	 * Prefix of every result broadcast action, followed by DOWNLOADING, PROGRESS, DOWNLOADED,
	 * CANCELLED or ERROR.
	 */
	private static final String BROADCAST = "com.fenvetor.canadaradioaceh.FileDownloader.broadcast.";
	private static final String EXTRA = "com.fenvetor.canadaradioaceh.extra.";

	/** Shortest time between two PROGRESS broadcasts of one request. */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	private static class Request {
		final Intent intent;
		final String fromUri;
		/**
		 * 0 when the intent has none, so any cancel for the URL covers such a request.
		 */
		final long timestamp;
		/**
		 * Set on the main thread and read by the worker between reads.
		 */
		volatile boolean cancelled;
		/**
		 * Set by the worker once the connection is opened; it stays null for requests that have
		 * not reached that point, and cancel then only sets the flag.
		 */
		volatile HttpURLConnection connection;

		Request(Intent theIntent) {
			intent = theIntent;
			fromUri = theIntent.getStringExtra(EXTRA + "FROM_URI");
			timestamp = theIntent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		}
	}

	private final List<Request> requests = new ArrayList<>();
	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	/**
	 * stopSelf(id) stops only if no later start came, so a request arriving in the meantime keeps
	 * the service alive.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent theIntent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {
		lastStartId = theStartId;
		if (theIntent != null) {
			if ("com.fenvetor.canadaradioaceh.FileDownloader.action.CANCEL".equals(theIntent.getAction())) {
				// A cancel without a timestamp reaches every request for that URL.
				cancel(theIntent.getStringExtra(EXTRA + "FROM_URI"),
					theIntent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
			}
			else {
				final Request request = new Request(theIntent);
				synchronized (requests) {
					requests.add(request);
				}
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... theParams) {
						download(request);
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		// After a cancel, or an unreadable start, this ends the service when nothing is open.
		stopIfIdle();
		return START_NOT_STICKY;
	}

	/**
	 * Cancels every request still open; each ends with CANCELLED on its worker thread.
	 */
	@Override
	public void onDestroy() {
		cancel(null, Long.MAX_VALUE);
		super.onDestroy();
	}

	/**
	 * @param theFromUri the URL whose requests to cancel, null for all
	 * @param theTimestamp requests made later than this are kept
	 */
	private void cancel(String theFromUri, long theTimestamp) {
		synchronized (requests) {
			for (Request request : requests) {
				// Example: with a cancel timestamp of 150, requests stamped 100 and 150 are
				// cancelled and one stamped 200 is kept.
				if ((theFromUri == null || theFromUri.equals(request.fromUri))
					&& request.timestamp <= theTimestamp) {
					request.cancelled = true;
					final HttpURLConnection connection = request.connection;
					if (connection != null) {
						// Closing the connection ends a read that is waiting for data; it is done
						// off the main thread because it touches the socket.
						new Thread(new Runnable() {
							@Override
							public void run() {
								connection.disconnect();
							}
						}).start();
					}
				}
			}
		}
	}

	private void stopIfIdle() {
		synchronized (requests) {
			if (requests.isEmpty()) {
				stopSelf(lastStartId);
			}
		}
	}

	private static boolean isUnacceptable(String theContentType, List<String> theUnacceptable) {
		if (theContentType == null || theUnacceptable == null) {
			return false;
		}
		String mediaType = theContentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String type : theUnacceptable) {
			String unacceptable = type.trim().toLowerCase(Locale.US);
			if (unacceptable.endsWith("/*")
				? mediaType.startsWith(unacceptable.substring(0, unacceptable.length() - 1))
				: mediaType.equals(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	private Intent newBroadcast(String theAction, Request theRequest) {
		Intent intent = new Intent(BROADCAST + theAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", theRequest.fromUri);
		// Echoes the caller's cache file name so that receivers can match the broadcast to their
		// record.
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
			theRequest.intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void broadcastProgress(Request theRequest, String theToPath, long theProgress, long theTotal) {
		Intent intent = newBroadcast("PROGRESS", theRequest);
		intent.putExtra(EXTRA + "TO_PATH", theToPath);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", theProgress);
		intent.putExtra(EXTRA + "TOTAL_BYTES", theTotal);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Runs on the worker thread and ends the request with exactly one result broadcast.
	 */
	private void download(Request theRequest) {
		String toPath = theRequest.intent.getStringExtra(EXTRA + "TO_PATH");
		boolean done = false;
		String errorMessage = null;

		// A request cancelled before its worker started opens no connection and ends as CANCELLED.
		if (!theRequest.cancelled) {
			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			File partFile = null;
			try {
				if (theRequest.fromUri == null || toPath == null || toPath.length() == 0) {
					// Missing input ends in the catch block as an ERROR broadcast.
					throw new IOException("FROM_URI and TO_PATH are required");
				}
				File target = new File(toPath);
				connection = (HttpURLConnection) new URL(theRequest.fromUri).openConnection();
				// Published before the blocking calls, so a cancel from now on can disconnect
				// them.
				theRequest.connection = connection;
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String accept = theRequest.intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}

				// Sends the request and waits for the status line; this is where the connect
				// timeout applies.
				int code = connection.getResponseCode();
				String contentType = connection.getContentType();
				if (code != HttpURLConnection.HTTP_OK) {
					errorMessage = getString(R.string.download_error_http, code, theRequest.fromUri);
				}
				else if (isUnacceptable(contentType, theRequest.intent.getStringArrayListExtra(
					EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
					errorMessage = getString(R.string.download_error_type, contentType, theRequest.fromUri);
				}
				else if (target.exists()
					&& !theRequest.intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
					errorMessage = getString(R.string.download_error_exists, toPath);
				}
				else {
					File directory = target.getParentFile();
					if (directory != null) {
						directory.mkdirs();
					}
					// The body goes to a sibling ".part" file, so the target path never holds a
					// partial download.
					partFile = new File(toPath + ".part");
					// getContentLength gives -1 when unknown, which is sent as a total of 0.
					long total = Math.max(0, connection.getContentLength());

					Intent downloading = newBroadcast("DOWNLOADING", theRequest);
					downloading.putExtra(EXTRA + "TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloading);

					in = connection.getInputStream();
					out = new FileOutputStream(partFile);
					byte[] buffer = new byte[8192];
					long progress = 0;
					long lastProgressTime = System.currentTimeMillis();
					int count;
					// Cancelling stops the loop at the next check, or earlier, when the disconnect
					// makes a blocked read throw; the result is still CANCELLED, because done is
					// false and the flag is tested before the error case.
					while (!theRequest.cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progress += count;
						long now = System.currentTimeMillis();
						// At most one PROGRESS broadcast per 250 ms, counted from the start of the
						// transfer.
						if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
							lastProgressTime = now;
							broadcastProgress(theRequest, toPath, progress, total);
						}
					}
					out.close();
					out = null;
					if (!theRequest.cancelled) {
						// A final PROGRESS with the full byte count always comes before
						// DOWNLOADED.
						broadcastProgress(theRequest, toPath, progress, total);
						if (target.exists()) {
							// With OVERWRITE, the old target is removed before the part file takes
							// its name.
							target.delete();
						}
						if (!partFile.renameTo(target)) {
							throw new IOException("Cannot rename " + partFile + " to " + target);
						}
						done = true;
					}
				}
			}
			catch (IOException | RuntimeException e) {
				// e.toString keeps the exception class in the message, for example for a timeout.
				errorMessage = e.toString();
			}
			finally {
				if (out != null) {
					try {
						out.close();
					}
					catch (IOException e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
				// Any outcome other than a finished rename removes the part file.
				if (!done && partFile != null) {
					partFile.delete();
				}
			}
		}

		Intent result;
		if (done) {
			result = new Intent(BROADCAST + "DOWNLOADED");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// DOWNLOADED carries every extra of the request, including any extra echoed back,
			// FROM_URI and TO_PATH.
			result.putExtras(theRequest.intent);
		}
		else if (theRequest.cancelled) {
			result = newBroadcast("CANCELLED", theRequest);
		}
		else {
			result = newBroadcast("ERROR", theRequest);
			result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		synchronized (requests) {
			// Removed before the result is sent, so a receiver that starts a new request is not
			// counted against the old one.
			requests.remove(theRequest);
		}
		broadcastManager.sendBroadcast(result);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// stopIfIdle is posted to the main thread, where the start ids are recorded,
				// instead of being called from the worker.
				stopIfIdle();
			}
		});
	}
}
