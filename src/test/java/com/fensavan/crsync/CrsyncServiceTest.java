/*
 * Each test writes the config, starts CrsyncService, waits until its worker clears isRunning, and
 * then checks the stored state and code. setUp fills a temp folder with three files of constant
 * bytes and a list named v2, and points the update URL at that folder through
 * servercfg.properties. Magnet, diff and patch therefore read local files.
 */
package com.fensavan.crsync;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.fensavan.crsync.CrsyncInfo.ConfigInfo;
import com.fensavan.crsync.CrsyncInfo.FileInfo;
import com.fensavan.crsync.CrsyncInfo.StateInfo;
import com.tencent.tmgp.ibd.IBApplication;
import com.tencent.tmgp.ibd.MyHandler;
import com.tencent.tmgp.ibd.UE3JavaApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Update runs against a local folder that stands for the update server. */
@RunWith(RobolectricTestRunner.class)
public class CrsyncServiceTest {
	private Application app;
	private ContentResolver cr;
	private File server;
	/**
	 * Sizes are 5000, 9000 and 3000 bytes, 17000 in all, and file i is filled with the byte i + 1.
	 */
	private final byte[][] content = {new byte[5000], new byte[9000], new byte[3000]};
	private final String[] names = {"a.bin", "b.bin", "data.obb"};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		server = Files.createTempDirectory("server").toFile();
		String list = "";
		for (int i = 0; i < names.length; i++) {
			Arrays.fill(content[i], (byte) (i + 1));
			Files.write(new File(server, names[i]).toPath(), content[i]);
			// One name;hash;size; group per file, for example a.bin;hash0;5000;, with the trailing
			// semicolon kept.
			list += names[i] + ";hash" + i + ";" + content[i].length + ";";
		}
		Files.write(new File(server, "v2").toPath(), list.getBytes());
		Files.write(new File(Environment.getExternalStorageDirectory(), "servercfg.properties").toPath(),
				("updateurl=file://" + server.getPath()).getBytes());
		IBApplication.getInstance().ServerConfigInit();
	}

	/**
	 * Returns the config as sent, whose fileDir the tests use as the local folder.
	 */
	private ConfigInfo configure(String newVersion, int allowUpdate, int allowGPRS) {
		ConfigInfo config = CrsyncInfo.queryContent(cr);
		config.newVersion = newVersion;
		config.allowUpdate = allowUpdate;
		config.allowGPRS = allowGPRS;
		CrsyncInfo.updateContent(cr, config);
		return config;
	}

	private StateInfo run(ServiceController<CrsyncService> service) throws InterruptedException {
		service.startCommand(0, 1);
		// Waits at most 500 × 10 ms = 5 s, and the assert below fails if the worker is still
		// running.
		for (int i = 0; i < 500 && CrsyncService.isRunning; i++) {
			Thread.sleep(10);
		}
		assertFalse(CrsyncService.isRunning);
		return CrsyncInfo.queryState(cr);
	}

	private StateInfo run() throws InterruptedException {
		return run(Robolectric.buildService(CrsyncService.class).create());
	}

	private static void assertState(int state, int code, StateInfo si) {
		assertEquals(asList(state, code), asList(si.state, si.code));
	}

	@Test
	public void wholeRunPatchesTheNewFilesAndLoadsTheGame() throws Exception {
		ConfigInfo config = configure("v2", Constants.ALLOW_YES, Constants.ALLOW_YES);
		// b.bin starts as its first 1000 correct bytes, so the diff finds part of it already
		// present.
		Files.write(new File(config.fileDir, "b.bin").toPath(), Arrays.copyOf(content[1], 1000));
		UE3JavaApp game = Robolectric.buildActivity(UE3JavaApp.class).get();
		MyHandler.setActivity(game);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean[] notifiedWhilePatching = {false};
		// Fires on changes to the new list and records whether one arrived while the state was
		// Patch and the notification was shown.
		cr.registerContentObserver(Constants.URI_NEWFILE, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				if (CrsyncInfo.queryState(cr).state == Crsync.State_Patch && shadowOf(nm).size() == 1)
					notifiedWhilePatching[0] = true;
			}
		});

		assertState(Crsync.State_Done, Crsync.Code_OK, run());

		FileInfo[] files = CrsyncInfo.queryFile(cr, true);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i] + "#hash" + i + "#" + content[i].length + "#" + content[i].length + "#1", files[i].toString());
			assertArrayEquals(content[i], Files.readAllBytes(new File(config.fileDir, names[i]).toPath()));
		}
		config = CrsyncInfo.queryContent(cr);
		// totalSize is 5000 + 9000 + 3000 = 17000, and cacheSize reads 1000, the length of the
		// partial b.bin written before the run.
		assertEquals(asList(17000L, 1000L), asList(config.totalSize, config.cacheSize));
		assertTrue(notifiedWhilePatching[0]);
		assertEquals(0, shadowOf(nm).size());
		// The message sent at Done waits on the main looper until it is idled, and running it
		// loads the game.
		shadowOf(getMainLooper()).idle();
		assertTrue(game.bOnCreateGame);

		// A second run finds every file complete after the diff and ends in Done without patching.
		assertState(Crsync.State_Done, Crsync.Code_OK, run());
	}

	@Test
	public void runWaitsForThePlayersConfirmations() throws Exception {
		configure("v2", Constants.ALLOW_ASK, Constants.ALLOW_ASK);
		// ALLOW_ASK ends the run before any file is written.
		assertState(Crsync.State_ConfirmUpdate, Crsync.Code_OK, run());
		assertFalse(new File(CrsyncInfo.queryContent(cr).fileDir, "a.bin").exists());

		shadowOf(app).clearStartedServices();
		// Changing allowUpdate through the provider starts the service again, as the
		// started-service check shows.
		configure("v2", Constants.ALLOW_YES, Constants.ALLOW_ASK);
		assertNotNull(shadowOf(app).getNextStartedService());
		// With no Wi-Fi and allowGPRS at ALLOW_ASK, the run stops at ConfirmNetwork.
		assertState(Crsync.State_ConfirmNetwork, Crsync.Code_OK, run());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network skips the mobile-data check.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertState(Crsync.State_Done, Crsync.Code_OK, run());
	}

	@Test
	public void failuresEndTheRunInTheirState() throws Exception {
		configure("v9", Constants.ALLOW_YES, Constants.ALLOW_YES);
		// There is no v9 list in the folder, so the magnet fetch fails in State_Magnet.
		assertState(Crsync.State_Magnet, Crsync.Code_HTTP_Error, run());

		configure("v2", Constants.ALLOW_YES, Constants.ALLOW_YES);
		ServiceController<CrsyncService> service = Robolectric.buildService(CrsyncService.class).create();
		// Destroying before the start sets mDestroyed, so the first progress callback of the patch
		// returns 1.
		service.destroy();
		assertState(Crsync.State_Patch, Crsync.Code_Cancel, run(service));
	}
}
