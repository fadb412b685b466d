package com.tencent.tersafe2;

public class TP2Sdk 
{
	/*
	 * the version of TSS core used in this SDK
	 */
	public static final String	TSS_SDK_VERSION = "1.4.0.318132";

	static 
	{
		//the name of tss engine lib.
		System.loadLibrary("tersafe");
	}
	
	/**
	 * send ctrl cmd to tp2 sdk
	 */
	public static int doSendCmd(String str)
	{
		return sendCmd(str);
	}
	
	/**
	 * send string to tp2 sdk
	 */
	public static int doSendStr(String str)
	{
		return sendStr(str);
	}
	/**
	 * configParam: the app key, sent as "app_key:xxxx" before init
	 */
	public static int initEx (int appId, String configParam) {
		sendCmd("app_key:" + configParam);
		return init (appId);
	}
	private static native int sendCmd(String str);
	private static native int sendStr(String str);
	public static native int init(int appId);
	public static native int onUserLogin(int gameId,int zoneId,String openId,String accesstoken);
	public static int setPopupOptions (int opt)
	{
		return sendCmd ("setoptions:" + opt);
	}
};
