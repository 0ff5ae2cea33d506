/*
 * Asks a stream's server for its SHOUTcast v1 status page on AsyncTask's worker thread. It derives
 * the page URL from the stream's scheme, host and port, and reads at most about 16 KB of the
 * answer. It parses that text with ShoutcastInfo.parse. The fields streamUrl, info and errorCode
 * carry the outcome from doInBackground to onPostExecute. onPostExecute then calls the callback on
 * the main thread. Each instance serves one execute call.
 */
package com.fenvetor.canadaradioaceh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a station's figures from the /7.html page of its SHOUTcast v1 server, execute(streamUrl).
 */
public class BitrateInfoTask extends AudioInfoTask<String> {

	/**
	 * Receives the figures on the main thread.
	 * On failure onError(html, code) comes first, then onResult(ShoutcastInfo.empty()), because a
	 * screen closes its progress dialog in onResult. html is the stream URL given to execute(),
	 * so that a screen which keeps it (as its last bad page) can compare it with an item's uri and
	 * skip that station next time. code -1: the URL names no http(s) server to ask; -3: the server
	 * answered, but not with a /7.html page; both are kept by the screens as not worth asking
	 * again. code -2: no connection or no answer in time, which may pass, so it is asked again.
	 */
	public interface ResultCallback {
		void onResult(ShoutcastInfo info);

		default void onError(String html, int code) {}
	}

	static final int ERROR_BAD_URL = -1;
	/**
	 * Private: screens never compare against it, because the failure may pass and the station is
	 * asked again.
	 */
	private static final int ERROR_NO_ANSWER = -2;
	static final int ERROR_NOT_7_HTML = -3;
	/**
	 * Applies to the connect and to each read separately, so a slow page can take longer in total.
	 */
	private static final int TIMEOUT_MILLIS = 5000;
	/**
	 * Caps the text kept from the answer.
	 */
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	private final ResultCallback callback;
	private String streamUrl;
	private ShoutcastInfo info;
	private int errorCode;

	public BitrateInfoTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		// Only the first URL is used.
		streamUrl = urls[0];
		URL pageUrl;
		try {
			URL url = new URL(streamUrl);
			String scheme = url.getProtocol();
			if (!("http".equals(scheme) || "https".equals(scheme)) || url.getHost().length() == 0) {
				errorCode = ERROR_BAD_URL;
				return Boolean.FALSE;
			}
			// Keeps scheme, host and port and replaces the path; example: a stream on port 8000 at
			// /stream gives /7.html on port 8000, and a URL without a port (-1) uses the scheme's
			// default.
			pageUrl = new URL(scheme, url.getHost(), url.getPort(), "/7.html");
		}
		catch (MalformedURLException e) {
			errorCode = ERROR_BAD_URL;
			return Boolean.FALSE;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast v1 serves /7.html only to browsers, it tells them by the User-Agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			// Redirects are not treated as success; any status other than 200 counts as a
			// non-7.html answer.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NOT_7_HTML;
				return Boolean.FALSE;
			}
			info = ShoutcastInfo.parse(readPage(connection));
			// A page that parse cannot read also counts as -3.
			if (info == null) {
				errorCode = ERROR_NOT_7_HTML;
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		catch (IOException e) {
			// Covers refused connections, timeouts and read failures, and also an unknown charset
			// name in the response header.
			errorCode = ERROR_NO_ANSWER;
			return Boolean.FALSE;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readPage(HttpURLConnection connection) throws IOException {
		String charset = "ISO-8859-1";
		String contentType = connection.getContentType();
		if (contentType != null) {
			int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
			if (at >= 0) {
				// Example: "text/html; Charset=\"UTF-8\"; x=y" gives UTF-8; the lower-case copy is
				// only used to find the offset, and the name is cut from the original.
				charset = contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
			}
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// A page is small; a server that answers with its stream instead never ends it.
			while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			return page.toString(charset);
		}
		finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			// On success only onResult is called, with the parsed info.
			callback.onResult(info);
			return;
		}
		callback.onError(streamUrl, errorCode);
		callback.onResult(ShoutcastInfo.empty());
	}
}
