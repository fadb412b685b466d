package com.tencent.tmgp.ibd;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.msdk.SignIn;
import com.tencent.tersafe2.TP2Sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher activity: it hosts the game engine (IBApplication.KGameSO) and the Java parts the
 * engine calls, PayMgr for billing and PortraitHttpDownloader for the players' avatars.
 */
public class UE3JavaApp extends Activity {
	private static final int KTP2GameId = 0;
	private static final String KTP2AppKey = "YOUR_TP2_APP_KEY";

	public boolean bOnCreateGame = false;
	public PayMgr mPayMgr = null;
	private PortraitHttpDownloader mPortraitDownloader = null;
	private final ExecutorService mPortraitThread = Executors.newSingleThreadExecutor();

	public native void NativeCallBack_SendAsynEvent(String event);
	public native void NativeCallBack_PortraitDownloaded(String url, String filename);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyHandler.setActivity(this);

		mPayMgr = new PayMgr();
		mPayMgr.init(this);

		TP2Sdk.initEx(KTP2GameId, KTP2AppKey);

		mPortraitDownloader = new PortraitHttpDownloader();
		mPortraitDownloader.setPath(IBApplication.getInstance().getUsablePath() + "/portrait/");

		MyHandler.mHandler.sendEmptyMessage(MyHandler.KWhat_Load);
	}

	public String JavaCallback_MSDKGetLocalValue(int index) {
		return SignIn.getLocalValue(index);
	}

	public int JavaCallback_MSDKGetPlatform() {
		return SignIn.getPlatform();
	}

	/**
	 * The engine asks for a player's avatar: url is saved as filename in the portrait folder. One
	 * thread runs the downloader at a time, and each run takes what is queued by then.
	 */
	public void JavaCallback_DownloadPortrait(String url, String filename) {
		mPortraitDownloader.downloadPic(url, filename);
		mPortraitThread.execute(mPortraitDownloader);
	}

	@Override
	protected void onDestroy() {
		mPortraitDownloader.pendingKill();
		mPortraitThread.shutdown();
		super.onDestroy();
	}

	public void handleMessage_Load() {
		loadGame();
	}

	/** An update ended before the game ran: the engine loads the new files. */
	public void handleMessage_UpdateLoad() {
		loadGame();
	}

	private void loadGame() {
		if (!bOnCreateGame) {
			System.loadLibrary(IBApplication.KGameSO.replaceFirst("^lib(.*)\\.so$", "$1"));
			bOnCreateGame = true;
		}
	}

	public void handleMessage_portrait(String url, String filename) {
		NativeCallBack_PortraitDownloaded(url, filename);
	}

	/** An update ended while the game ran: the next start uses the new files. */
	public void handleMessage_delay_kill() {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
