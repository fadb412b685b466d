/*
 * Activity class that adds nothing and inherits all its behavior from BaseWXEntryActivity.
 */
package com.tencent.tmgp.ibd.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
