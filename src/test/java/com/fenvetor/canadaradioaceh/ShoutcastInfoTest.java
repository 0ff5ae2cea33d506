/*
 * Tests for station figures, in two halves. ShoutcastInfo.parse reads the comma-separated /7.html
 * body. BitrateInfoTask runs against bad addresses, and each failure must reach onError with its
 * own code and the address, then onResult with the empty figures. A second local HTTP server on a
 * free port answers every request with 404 and stands for a page that is not a station.
 * StationServer's station behind port(6) is stopped for the unreachable case and restarted in the
 * finally block.
 */
package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/** A station's figures: the /7.html page and the task's error path. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTest {

	@Test
	public void sevenHtmlGivesTheFiguresAndKeepsCommasInTheSongTitle() {
		// The body holds current, online, peak, max, unique listeners and bitrate, then the song
		// title; everything after the sixth comma, commas included, is the title.
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,50,2,128,Artist - Song, Part 2</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(7, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 2", info.getSongTitle());
		// A body without the figures gives null rather than partly filled figures.
		assertNull(ShoutcastInfo.parse("<html><body>Not a station</body></html>"));
	}

	@Test
	public void theTaskSaysWhyAStationGaveNoFiguresThenClosesWithNone() throws Exception {
		// The station server is started so port(6) names a running station that can be stopped.
		StationServer.start();
		// Port 0 takes any free port; every request gets 404 with no body, since -1 means no
		// content length.
		HttpServer notAStation = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notAStation.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		notAStation.start();
		int down = StationServer.port(6);
		StationServer.stopStation(down);
		try {
			// Each error is the code and the address: -1 for a scheme that is not http, -2 for a
			// station that does not answer, -3 for a page that is not a station.
			assertEquals("-1 ftp://x/stream", fetch("ftp://x/stream"));
			assertEquals("-2 http://localhost:" + down + "/stream", fetch("http://localhost:" + down + "/stream"));
			String other = "http://localhost:" + notAStation.getAddress().getPort() + "/stream";
			assertEquals("-3 " + other, fetch(other));
		} finally {
			StationServer.startStation(down);
			notAStation.stop(0);
		}
	}

	/** Runs the task; gives the error code and page it reported, after checking it closed with no figures. */
	private static String fetch(String url) {
		List<String> errors = new ArrayList<>();
		List<ShoutcastInfo> results = new ArrayList<>();
		new BitrateInfoTask(new BitrateInfoTask.ResultCallback() {
			@Override
			public void onResult(ShoutcastInfo info) {
				results.add(info);
			}

			@Override
			public void onError(String html, int code) {
				errors.add(code + " " + html);
			}
		}).execute(url);
		// Settling runs the task's background work and its result callbacks before the lists are
		// read.
		AppHost.settle();
		assertEquals(1, results.size());
		// Even after an error the task ends with onResult, passing the single
		// ShoutcastInfo.empty() value, exactly once.
		assertSame(ShoutcastInfo.empty(), results.get(0));
		assertEquals(1, errors.size());
		return errors.get(0);
	}
}
