package com.tencent.msdk.weixin;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for MSDK's WeChat answer activity: with no WeChat here, it finishes at once. */
public class BaseWXEntryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
