/*
 * Uses the app, idle and takeEngineCalls members inherited from GameTestBase. The first test
 * serves three portraits from a local HTTP server, each after a 100 ms delay. It checks that each
 * good portrait is fetched, saved under the portrait directory and reported to the engine once,
 * and that the 404 portrait is never saved or reported. The second test checks that the delay-kill
 * message finishes the activity.
 */
package com.tencent.tmgp.ibd;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class UE3JavaAppTest extends GameTestBase {

	@Test
	public void portraitsAskedAtOnceAreEachFetchedAndReportedOnce() throws Exception {
		Map<String, Integer> fetches = new ConcurrentHashMap<String, Integer>();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			fetches.merge(path, 1, Integer::sum);
			// Each body is its own path, so a saved file shows which request filled it.
			byte[] picture = path.getBytes("UTF-8");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(path.equals("/gone.png") ? 404 : 200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			app.JavaCallback_DownloadPortrait(base + "/gone.png", "gone.png");
			app.JavaCallback_DownloadPortrait(base + "/alice.png", "alice.png");
			app.JavaCallback_DownloadPortrait(base + "/bob.png", "bob.png");
			List<String> calls = new ArrayList<String>();
			// Waits up to 500 × 10 ms for the two expected reports, running main-thread work each
			// time.
			for (int i = 0; i < 500 && calls.size() < 2; i++) {
				Thread.sleep(10);
				idle();
				calls.addAll(takeEngineCalls());
			}
			// A further 200 ms catches any late or repeated report.
			Thread.sleep(200);
			idle();
			calls.addAll(takeEngineCalls());
			String dir = IBApplication.getInstance().getUsablePath() + "/portrait/";
			assertEquals(asList("NativeCallBack_PortraitDownloaded(" + base + "/alice.png, " + dir + "alice.png)",
					"NativeCallBack_PortraitDownloaded(" + base + "/bob.png, " + dir + "bob.png)"), calls);
			// The 404 path is asked for 4 times; each path that answers 200 is asked for only
			// once.
			assertEquals(Map.of("/gone.png", 4, "/alice.png", 1, "/bob.png", 1), fetches);
			assertFalse(new File(dir + "gone.png").exists());
			assertEquals("/alice.png", new String(Files.readAllBytes(new File(dir + "alice.png").toPath()), "UTF-8"));
			assertEquals("/bob.png", new String(Files.readAllBytes(new File(dir + "bob.png").toPath()), "UTF-8"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void delayKillFinishes() {
		MyHandler.mHandler.sendEmptyMessage(MyHandler.KWhat_Delay_Kill);
		idle();
		assertTrue(app.isFinishing());
	}
}
