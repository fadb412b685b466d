/*
 * A single shared Handler routes messages by their what code to the current UE3JavaApp activity.
 * It holds the activity only weakly, so a queued message never keeps a destroyed activity alive.
 * setActivity must run first: it creates the handler on the calling thread's Looper and replaces
 * the activity reference. Senders such as the portrait downloader post through mHandler using the
 * codes and bundle keys defined here.
 */
package com.tencent.tmgp.ibd;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MyHandler extends Handler {
	public static final int KWhat_Load = 1;
	public static final int KWhat_portrait_succ = 2; 
	public static final int KWhat_Delay_Kill = 3; 
	public static final int KWhat_UpdateLoad = 4; 
	public static final String KPortrait_Url = "portrait_url";
	public static final String KPortrait_Filename = "portrait_filename";
	public static MyHandler 		mHandler = null;
	public static WeakReference<UE3JavaApp> mActivity = null;
	
	public static void setActivity (UE3JavaApp activity) {
		// Created once; later calls only swap the activity reference.
		if (mHandler == null) {
			mHandler = new MyHandler();
		}
		
		mActivity = new WeakReference <UE3JavaApp>(activity);
	}
	
    @Override
    public void handleMessage(Message msg) {
        if (mActivity != null) {
            UE3JavaApp activity = mActivity.get();
            // Messages that arrive after the activity was collected are dropped silently.
            if (activity != null) {
                switch (msg.what) {
                case KWhat_Load:
                	activity.handleMessage_Load();
                	break;
                case KWhat_portrait_succ: {
                	String url = msg.getData().getString(KPortrait_Url);
                	String filename = msg.getData().getString(KPortrait_Filename);
                	
                	activity.handleMessage_portrait (url, filename);
                	
                }
                	break;
                case KWhat_Delay_Kill: {
                	activity.handleMessage_delay_kill ();
                }
                	break;
                case KWhat_UpdateLoad:
                	activity.handleMessage_UpdateLoad();
                	break;
                default:
                    break;
                }
            }
        }
    }    
    
    /**
     * False before setActivity has run or after the activity has been collected; otherwise it
     * reports the activity's bOnCreateGame flag.
     */
    public static boolean isGameRunning()
    {
    	if (MyHandler.mHandler != null && MyHandler.mActivity != null) {
    		UE3JavaApp activity = MyHandler.mActivity.get();
    		if (activity != null) {
    			return activity.bOnCreateGame;
    		}
    	}
    	return false;
    }
}
