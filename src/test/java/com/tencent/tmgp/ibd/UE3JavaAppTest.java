package com.tencent.tmgp.ibd;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class UE3JavaAppTest extends GameTestBase {

	@Test
	public void portraitIsDownloadedAndReported() throws Exception {
		byte[] picture = {1, 2, 3, 4, 5};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
			app.JavaCallback_DownloadPortrait(url, "p1.png");
			List<String> calls = asList();
			for (int i = 0; i < 500 && calls.isEmpty(); i++) {
				Thread.sleep(10);
				idle();
				calls = takeEngineCalls();
			}
			File saved = new File(IBApplication.getInstance().getUsablePath() + "/portrait/p1.png");
			assertEquals(asList("NativeCallBack_PortraitDownloaded(" + url + ", " + saved.getPath() + ")"), calls);
			assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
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
