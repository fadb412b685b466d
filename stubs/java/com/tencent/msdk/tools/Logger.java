package com.tencent.msdk.tools;

import android.util.Log;

/** Stand-in for MSDK's logger: writes to android.util.Log. */
public class Logger {
	public static void d(String msg) {
		Log.d("MSDK", msg);
	}
}
