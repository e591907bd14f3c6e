/*
 * Checks the game downloader against a local HTTP server, through a DownloadManagerPro that
 * fetches on a background thread, and through the four callbacks registered before each test.
 * Their calls are read back from the script log. download() polls that log, idling the main Looper
 * so anything posted to it can run, until onSuccess or onFail appears or ten seconds pass.
 */
package gba.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GBADownloadTest extends AppTest {

	@Before
	public void setCallbacks() {
		// These names become the scripts called, each with the game id; progress instead gets a
		// JSON object of id and per.
		GBAConnect.setupDownloaderCallback("onStart", "onProgress", "onSuccess", "onFail");
	}

	private static String gamePath(String id) {
		return GBADownload.instance().getGamePath(id);
	}

	/** Serves rom as url's body, cut off after sent bytes, and waits for the outcome. */
	private String download(String id, final byte[] rom, final int sent) throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The header promises the whole rom, while only sent bytes go out, so a short send
				// leaves the download below its length; the downloader then deletes the file and
				// reports a lost connection.
				exchange.sendResponseHeaders(200, rom.length);
				OutputStream body = exchange.getResponseBody();
				body.write(rom, 0, sent);
				body.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + ".gba";
		try {
			GBAConnect.openGame(id, url);
			long end = System.currentTimeMillis() + 10000;
			// (?s) lets .* run across the newlines that separate the log entries.
			while (!scripts().matches("(?s).*on(Success|Fail).*") && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop(0);
		}
		return url;
	}

	@Test
	public void downloadsOnceThenOpensTheFile() throws Exception {
		final byte[] rom = new byte[5000];
		// The nonzero last byte lets the comparison catch a file of the right length that lost its
		// content.
		rom[4999] = 42;
		String url = download("g1", rom, rom.length);
		String scripts = scripts();
		assertTrue(scripts.startsWith("onStart(\"g1\");\n"));
		assertTrue(scripts.contains("onProgress(\"{\"id\":\"g1\",\"per\":100}\");\n"));
		assertTrue(scripts.endsWith("onSuccess(\"g1\");\n"));
		assertArrayEquals(rom, Files.readAllBytes(Paths.get(gamePath("g1"))));

		// The server is already stopped, so this open can only succeed by loading the saved file
		// without downloading again.
		GBAConnect.openGame("g1", url);
		assertEquals(gamePath("g1"), emulator("romPath"));
	}

	@Test
	public void assetIsCopiedAndOpenedOrFails() throws Exception {
		// A plain name is taken from the app's assets: the bundled bios is copied to the game path
		// and opened, while a missing asset calls only onFail.
		GBAConnect.openGame("g2", "gba_bios.bin");
		assertEquals(gamePath("g2"), emulator("romPath"));
		GBAConnect.openGame("g3", "no-such-game.gba");
		assertEquals("onFail(\"g3\");\n", scripts());
	}

	@Test
	public void aFailedStartCallsFail() throws Exception {
		// The malformed URL fails before any download starts, so onFail is the only script and no
		// file is written.
		GBAConnect.openGame("g4", "http//no-url");
		assertEquals("onFail(\"g4\");\n", scripts());
		assertFalse(new java.io.File(gamePath("g4")).exists());
	}

	@Test
	public void aDroppedDownloadCallsFail() throws Exception {
		// Only 100 of 5000 bytes are sent, so the task is dropped from downloads and the partial
		// file is deleted.
		download("g5", new byte[5000], 100);
		assertTrue(scripts().endsWith("onFail(\"g5\");\n"));
		assertTrue(((java.util.Map<?, ?>) ReflectionHelpers.getField(GBADownload.instance(), "downloads")).isEmpty());
		assertFalse(new java.io.File(gamePath("g5")).exists());
	}
}
