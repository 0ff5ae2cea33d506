/*
 * A real SHOUTcast v1 station streams until the listener leaves, but each stream here sends silent
 * frames and ends after stations.streamSeconds. stopStation and startStation let a station drop
 * off and come back with its listener counts kept.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SHOUTcast v1 station servers the app's station lists name (the real stations
 * are not reachable here). One station per port on 127.0.0.1: station k (1..N) listens on
 * first + k - 1, first from the system property stations.port (default 18001), N from
 * stations.count (default 6). Each serves "/" and "/stream" (an MP3 stream of silent frames, for
 * stations.streamSeconds seconds at most, default 30, counting its listeners while connected),
 * "/7.html" (current,status,peak,max,unique,bitrate,song title from that count), "/listen.pls"
 * (a playlist naming its stream) and "/files/NAME.mp3" (a small audio file for the cache download).
 * JDK only.
 */
public final class StationServer {

	private static final int[] BITRATES = {128, 64, 96, 128, 192, 160};
	/** MPEG-1 Layer III bitrates (kbit/s) by their index in a frame header. */
	private static final int[] BITRATE_INDEXES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static StationServer instance;

	private final Map<Integer, Station> stations = new TreeMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "station-server");
		t.setDaemon(true);
		return t;
	});
	private final int firstPort = Integer.getInteger("stations.port", 18001);
	private final long streamMillis = Integer.getInteger("stations.streamSeconds", 30) * 1000L;

	/** One station: its server while it answers, and its listener figures. */
	private final class Station {
		final int port;
		final int number;
		final int bitrate;
		final int maxListeners;
		final byte[] frame;
		final Set<String> listeners = new HashSet<>();
		int current;
		int peak;
		HttpServer server;

		Station(int number) {
			this.number = number;
			this.port = firstPort + number - 1;
			this.bitrate = BITRATES[(number - 1) % BITRATES.length];
			this.maxListeners = 50 * number;
			this.frame = silentFrame(bitrate);
		}

		String name() {
			return "Station " + number + " - Stand-in Song " + number;
		}

		/**
		 * The second field, the source status, is always 1 here, as if a source were always
		 * connected, while a real server reports 0 when none is.
		 */
		synchronized String sevenHtml() {
			return "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + listeners.size() + ","
				+ bitrate + "," + name() + "</body></html>";
		}

		void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.equals("/7.html")) {
					send(exchange, "text/html; charset=UTF-8", sevenHtml().getBytes(StandardCharsets.UTF_8));
				}
				else if (path.equals("/listen.pls")) {
					send(exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + port
						+ "/stream\nTitle1=" + name() + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
				}
				else if (path.startsWith("/files/") && path.endsWith(".mp3")) {
					// about one second of audio, the same bytes for every request
					byte[] file = new byte[frame.length * 38];
					for (int i = 0; i < 38; i++) {
						System.arraycopy(frame, 0, file, i * frame.length, frame.length);
					}
					send(exchange, "audio/mpeg", file);
				}
				else if (path.equals("/") || path.equals("/stream")) {
					stream(exchange);
				}
				else {
					exchange.sendResponseHeaders(404, -1);
				}
			}
			finally {
				exchange.close();
			}
		}

		void stream(HttpExchange exchange) throws IOException {
			synchronized (this) {
				current++;
				peak = Math.max(peak, current);
				listeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			}
			try {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				long end = System.currentTimeMillis() + streamMillis;
				// a frame holds 1152 samples at 44.1 kHz: about 26 ms; ten frames a quarter second
				while (System.currentTimeMillis() < end) {
					for (int i = 0; i < 10; i++) {
						out.write(frame);
					}
					out.flush();
					Thread.sleep(261);
				}
			}
			catch (IOException | InterruptedException e) {
				// the listener went away, or the station stops
			}
			finally {
				synchronized (this) {
					current--;
				}
			}
		}
	}

	/** An MPEG-1 Layer III frame (mono, 44.1 kHz) whose audio data are all zero: silence. */
	static byte[] silentFrame(int bitrate) {
		int index = 0;
		while (BITRATE_INDEXES[index] != bitrate) {
			index++;
		}
		byte[] frame = new byte[144 * bitrate * 1000 / 44100];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (index << 4);
		frame[3] = (byte) 0xC4;
		return frame;
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Starts every station once; later calls return the running server. */
	public static synchronized StationServer start() {
		if (instance == null) {
			StationServer server = new StationServer();
			int count = Integer.getInteger("stations.count", 6);
			for (int k = 1; k <= count; k++) {
				Station station = server.new Station(k);
				server.stations.put(station.port, station);
			}
			instance = server;
			for (int port : server.stations.keySet()) {
				startStation(port);
			}
		}
		return instance;
	}

	/** Stops every station. */
	public static synchronized void stop() {
		if (instance != null) {
			for (int port : instance.stations.keySet()) {
				stopStation(port);
			}
			instance.executor.shutdownNow();
			instance = null;
		}
	}

	/** Makes one station stop answering, as an unreachable station would. */
	public static synchronized void stopStation(int port) {
		Station station = instance != null ? instance.stations.get(port) : null;
		if (station != null && station.server != null) {
			station.server.stop(0);
			station.server = null;
		}
	}

	/** Makes a station answer again (its listener figures go on from where they were). */
	public static synchronized void startStation(int port) {
		Station station = instance != null ? instance.stations.get(port) : null;
		if (station != null && station.server == null) {
			try {
				station.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			}
			catch (IOException e) {
				throw new UncheckedIOException("station port " + port + " is taken", e);
			}
			station.server.createContext("/", station::handle);
			station.server.setExecutor(instance.executor);
			station.server.start();
		}
	}

	/** The port of station k (1..N). */
	public static int port(int k) {
		return Integer.getInteger("stations.port", 18001) + k - 1;
	}
}
