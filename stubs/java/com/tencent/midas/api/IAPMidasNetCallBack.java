package com.tencent.midas.api;

/** Stand-in for the Midas billing SDK's net request callback. */
public interface IAPMidasNetCallBack {
	void MidasNetError(String req, int errorCode, String errorInfo);
	void MidasNetFinish(String req, String info);
	void MidasNetStop(String req);
}
