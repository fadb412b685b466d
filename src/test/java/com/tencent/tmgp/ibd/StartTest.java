/*
 * Boots the app under Robolectric as the system would and checks each startup step in turn: the
 * application, the content query, the service it started, the launcher activity, then one run of
 * that service ending in state 0. A second test reads the package manager's record of the WeChat
 * entry activity. The service runs off the test thread, so waitForUpdateRun polls its static
 * isRunning flag before any state is read.
 */
package com.tencent.tmgp.ibd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.fensavan.crsync.CrsyncInfo;
import com.fensavan.crsync.CrsyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would, and prints what it did: the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("IBApplication created, distribution " + IBApplication.mDistribution);

		CrsyncInfo.ConfigInfo config = CrsyncInfo.queryContent(app.getContentResolver());
		System.out.println("CrsyncProvider created, current version " + config.currentVersion);
		// Startup must already have started CrsyncService; this intent is kept and handed to
		// buildService below.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CrsyncService.class.getName(), service.getComponent().getClassName());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UE3JavaApp.class.getName(), launch.getComponent().getClassName());
		UE3JavaApp activity = Robolectric.buildActivity(UE3JavaApp.class, launch).setup().get();
		// Runs the work posted to the main looper, so bOnCreateGame is checked only after it.
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.bOnCreateGame);
		System.out.println("UE3JavaApp started, engine loaded");

		// Creates the service and delivers the kept intent once, with flags 0 and start id 1.
		Robolectric.buildService(CrsyncService.class, service).create().startCommand(0, 1);
		waitForUpdateRun();
		CrsyncInfo.StateInfo state = CrsyncInfo.queryState(app.getContentResolver());
		System.out.println("CrsyncService ran: no new version, state " + state.state + " code " + state.code);
		assertEquals(0, state.state);
	}

	@Test
	public void wxEntryActivityIsExportedUnderItsExactName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = app.getPackageManager().getActivityInfo(
				new ComponentName("com.tencent.tmgp.ibd", "com.tencent.tmgp.ibd.wxapi.WXEntryActivity"), 0);
		assertTrue(info.exported);
	}

	/**
	 * Polls isRunning every 10 ms at most 500 times, about 5 seconds, then fails if the run has
	 * not ended.
	 */
	static void waitForUpdateRun() throws InterruptedException {
		for (int i = 0; i < 500 && CrsyncService.isRunning; i++) {
			Thread.sleep(10);
		}
		assertFalse(CrsyncService.isRunning);
	}
}
