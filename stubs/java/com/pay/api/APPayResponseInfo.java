package com.pay.api;

/** Stand-in for the Midas billing SDK's game service purchase result. */
public class APPayResponseInfo {
	public int resultCode;
	public String resultMsg = "";
	public int realSaveNum;
	public int payChannel;
	public int payState;
	public int provideState;
}
