/*
 * Starts the worker from onStartCommand only when no run is active. Its finally block unregisters
 * the progress observer, cleans up the native side, clears isRunning and stops the service,
 * whatever perform returns or throws. perform calls enter before each stage and ok after each
 * native call, so the provider holds the stage reached and any failure code. During diff and
 * patch, the two observer callbacks copy each file's cache size and completion into the matching
 * FileInfo and the provider's new-file list.
 */
package com.fensavan.crsync;

import static com.fensavan.crsync.Crsync.*;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.fensavan.crsync.CrsyncInfo.ConfigInfo;
import com.fensavan.crsync.CrsyncInfo.FileInfo;
import com.fensavan.crsync.CrsyncInfo.StateInfo;
import com.tencent.tmgp.ibd.IBApplication;
import com.tencent.tmgp.ibd.MyHandler;

import java.util.Vector;

/**
 * Runs the update of the new version in CrsyncProvider's config through Crsync, on one worker
 * thread: magnet, diff, the player's confirmations, patch. Each state it enters is written to the
 * provider with its code; a code other than Code_OK ends the run in that state.
 */
public class CrsyncService extends Service implements CrsyncObserver {

	/**
	 * Static, so a start on a new service instance still sees the running worker. Volatile because
	 * the worker clears it while the main thread and tests read it.
	 */
	public static volatile boolean isRunning = false;

	/**
	 * Set on the main thread by onDestroy and read on the worker in onCrsyncProgress.
	 */
	private volatile boolean mDestroyed = false;
	private ContentResolver mCR;
	/**
	 * One StateInfo is reused for every write, so ok writes its code beside whatever state enter
	 * set last.
	 */
	private final StateInfo mState = new StateInfo();
	/**
	 * Empty until the magnet list is parsed, so progress callbacks that arrive earlier match no
	 * file and are dropped.
	 */
	private FileInfo[] mFiles = new FileInfo[0];

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start during an active run returns without effect, and the running worker carries on.
		if (!isRunning) {
			isRunning = true;
			mCR = getContentResolver();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Registered before perform so that diff and patch progress reach this
					// instance.
					Crsync.registerProgressObserver(CrsyncService.this);
					try {
						perform();
					} finally {
						Crsync.unregisterProgressObserver();
						Crsync.JNI_crsync_cleanup();
						// Cleared before stopSelf, so a start delivered after this point can begin
						// a new run.
						isRunning = false;
						stopSelf();
					}
				}
			}, "crsync").start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only flags cancellation: the worker stops when the native call next asks
		// onCrsyncProgress and gets 1.
		mDestroyed = true;
		super.onDestroy();
	}

	private void perform() {
		ConfigInfo config = CrsyncInfo.queryContent(mCR);
		// With no config or no new version there is nothing to update, and no state is written.
		if (config == null || config.newVersion.isEmpty()) {
			return;
		}

		enter(State_Magnet);
		if (!ok(JNI_crsync_init(config.fileDir, IBApplication.getUpdateBaseUrl()))) return;
		JNI_crsync_set_magnet(config.newVersion);
		if (!ok(JNI_crsync_perform_magnet())) return;
		Vector<Sum> sums = Sum.fromString(JNI_crsync_get_magnet());
		// A null from Sum.fromString, such as a list whose field count is not a multiple of three,
		// ends the run in State_Magnet with Code_Param_Error.
		if (!ok(sums == null ? Code_Param_Error : Code_OK)) return;
		// Each triple becomes one FileInfo; for example "a;h1;10" gives name a, hash h1 and
		// totalSize 10.
		mFiles = new FileInfo[sums.size()];
		for (int i = 0; i < mFiles.length; i++) {
			mFiles[i] = new FileInfo();
			mFiles[i].name = sums.get(i).name;
			mFiles[i].hash = sums.get(i).hash;
			mFiles[i].totalSize = sums.get(i).size;
		}
		// Written as the new list before the diff, so the diff's updateFile calls find rows to
		// change.
		CrsyncInfo.bulkInsertFile(mCR, mFiles, true);

		enter(State_Diff);
		if (!ok(JNI_crsync_perform_diff())) return;
		// complete reflects only what onCrsyncDiff reported; an empty list counts as complete.
		boolean complete = true;
		for (FileInfo fi : mFiles) {
			complete &= fi.complete == 1;
		}
		if (complete) {
			enter(State_Done);
			return;
		}

		enter(State_ConfirmUpdate);
		// The config is read again, so a confirmation given after the run started counts; anything
		// but ALLOW_YES ends the run in this state with Code_OK.
		if (CrsyncInfo.queryContent(mCR).allowUpdate != Constants.ALLOW_YES) return;

		enter(State_ConfirmNetwork);
		// Wi-Fi skips the mobile-data check; otherwise allowGPRS must be ALLOW_YES.
		if (!isWifi() && CrsyncInfo.queryContent(mCR).allowGPRS != Constants.ALLOW_YES) return;

		enter(State_Patch);
		if (!ok(JNI_crsync_perform_patch())) return;

		enter(State_Done);
		// The early Done after a complete diff sends no message; only a patched update reaches
		// this point.
		if (MyHandler.mHandler != null) {
			MyHandler.mHandler.sendEmptyMessage(MyHandler.isGameRunning() ?
					MyHandler.KWhat_Delay_Kill : MyHandler.KWhat_UpdateLoad);
		}
	}

	private void enter(int state) {
		mState.state = state;
		// Resetting the code on every stage change keeps each stored code paired with its own
		// state.
		mState.code = Code_OK;
		CrsyncInfo.updateState(mCR, mState);
	}

	/** A code other than Code_OK is written with the current state, and ends the run. */
	private boolean ok(int code) {
		if (code == Code_OK) return true;
		mState.code = code;
		CrsyncInfo.updateState(mCR, mState);
		return false;
	}

	private boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as not Wi-Fi.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void update(String file, long cacheSize, int complete) {
		for (FileInfo fi : mFiles) {
			// Names match ignoring case, the first match wins, and a name missing from the list is
			// ignored.
			if (fi.name.equalsIgnoreCase(file)) {
				fi.cacheSize = cacheSize;
				fi.complete = complete;
				CrsyncInfo.updateFile(mCR, fi, true);
				return;
			}
		}
	}

	@Override
	public int onCrsyncProgress(String file, long progress, int total) {
		// total is read as a percentage, so 100 or more marks the file complete, and progress is
		// stored as its cache size.
		update(file, progress, total >= 100 ? 1 : 0);
		// Returning 1 after onDestroy makes the native side stop; the service test sees this as
		// Code_Cancel in State_Patch.
		return mDestroyed ? 1 : 0;
	}

	@Override
	public void onCrsyncDiff(String file, long cacheSize, int complete) {
		update(file, cacheSize, complete);
	}
}
