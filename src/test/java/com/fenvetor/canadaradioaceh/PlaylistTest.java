package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list rules the screens rest on: navigation, identity, the saved file and expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = list("a", "b", "c");
		// From the last of three tracks with repeat OFF, a manual next has nowhere to go and
		// returns false.
		list.setCurrentIndex(2);
		assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps index 2 to 0, and previous wraps 0 back to 2.
		assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 on an automatic advance, but a manual next at the end still
		// fails, as it does under OFF.
		assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
		list.setCurrentIndex(0);
		assertFalse(list.previous());
	}

	@Test
	public void shufflePlaysEveryItemOnceARound() {
		Playlist list = list("a", "b", "c", "d");
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<>();
		// Four successful steps land on four different indices, the starting index among them, and
		// then next returns false to end the round.
		while (list.next(Playlist.AdvanceMode.MANUAL)) {
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), played);
	}

	@Test
	public void theIdIsTheListAndTheItemsItsContent() {
		Playlist list = list("a", "b");
		Playlist copy = list("a", "b");
		Playlist other = list("a", "c");
		other.id = "other";

		// copy, with the same id and items, is the same list; other, with its own id, is not.
		assertFalse(list.isSameList(null));
		assertTrue(list.isSameList(copy));
		assertFalse(list.isSameList(other));
		assertTrue(list.isEqualTo(copy));
		// isEqualTo also weighs the current index, so moving copy to index 1 breaks equality.
		copy.setCurrentIndex(1);
		assertFalse(list.isEqualTo(copy));
		assertEquals(1, list.indexOfUri("http://localhost/b"));
		assertEquals(-1, list.indexOf(AudioItem.empty()));
	}

	@Test
	public void aSavedListComesBackTheSameWithItsExpansionTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist list = list("a", "b");
		list.setCurrentIndex(1);
		list.lastModified = 1234L;
		// The saved file carries lastModified, which start reads before finish builds the list.
		new Playlist.PlaylistLoader(list).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.start(context, "list.json");
		assertEquals(1234L, loader.lastModified);
		Playlist loaded = loader.finish(context);
		assertTrue(list.isEqualTo(loaded));
		assertEquals("Radio153430", loaded.ownerClass);

		// Saving the loaded list again keeps 1234, so the time travels with the list rather than
		// being reset on save.
		new Playlist.PlaylistLoader(loaded).save(context, "list.json");
		Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
		again.start(context, "list.json");
		assertEquals(1234L, again.lastModified);
	}

	@Test
	public void plsAndM3uEntriesExpandIntoTheStreamsTheyName() throws Exception {
		HttpServer server = serve();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			// Three addresses, with titles, descriptions and types matched by position, expand
			// into five items: two from the pls, two from the m3u and the plain address as it is.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title").expand(
				new String[] { base + "/radio.pls", base + "/radio.m3u?x=1", "http://localhost/plain" },
				new String[] { "P", "M", "Plain" }, new String[] { "p", "m", "plain" },
				new String[] { "live", "live", "file" });
			Playlist list = expander.build();

			assertEquals(5, list.size());
			// The pls entries come out in File-number order, even though File2 is written first.
			assertEquals("http://one/", list.getUri(0));
			assertEquals("http://two/", list.getUri(1));
			// The m3u's relative line resolves against the m3u's own address without its query,
			// and the #EXT lines yield no items.
			assertEquals(base + "/relative", list.getUri(2));
			assertEquals("http://three/", list.getUri(3));
			assertTrue(list.getItem(3).type.isLiveStream());
			// Items taken from the m3u keep the title and type given for that address.
			assertEquals("M", list.getItem(3).title);
			assertFalse(list.getItem(4).type.isLiveStream());
			assertTrue(list.lastModified > 0);

			// A pls address that answers 404 leaves nothing to build, so build returns null.
			assertNull(new Playlist.PlaylistExpander("id", "title").expand(new String[] { base + "/missing.pls" },
				new String[] { "x" }, new String[] { "x" }, new String[] { "live" }).build());
		} finally {
			server.stop(0);
		}
	}

	private static HttpServer serve() throws Exception {
		// Port 0 asks the system for a free port, which the test reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/radio.pls") ? "[playlist]\nFile2=http://two/\nFile1=http://one/\nNumberOfEntries=2\n"
				: path.equals("/radio.m3u") ? "#EXTM3U\n#EXTINF:-1,x\nrelative\nhttp://three/\n" : null;
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends the 404 with no body. The 200 replies give the exact byte
			// count.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Playlist list(String... names) {
		java.util.List<AudioItem> items = new java.util.ArrayList<>();
		for (String name : names) {
			items.add(new AudioItem("http://localhost/" + name, name, "", AudioItem.Type.LIVE));
		}
		Playlist list = new Playlist(items);
		list.id = "Radio153430/list";
		list.ownerClass = "Radio153430";
		return list;
	}
}
