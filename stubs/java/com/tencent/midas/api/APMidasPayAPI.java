package com.tencent.midas.api;

import android.app.Activity;

import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasNetRequest;

/**
 * Stand-in for the Midas billing SDK: no billing server is reached. A purchase answers unpaid
 * (resultCode -1) and a net request answers with an error, unless a test's own call to
 * setNextResult or setNextNetReply gave the next answer first.
 */
public class APMidasPayAPI {
	private static final int RESULT_FAILED = -1;
	private static int nextResult = RESULT_FAILED;
	private static String nextNetReply = null;
	/** The last request handed to init, launchPay or launchNet. */
	public static APMidasBaseRequest lastRequest = null;

	public static void setEnv(String env) {
	}

	public static void setLogEnable(boolean enable) {
	}

	public static void init(Activity activity, APMidasBaseRequest request) {
		lastRequest = request;
	}

	public static void launchPay(Activity activity, APMidasBaseRequest request, IAPMidasPayCallBack callBack) {
		lastRequest = request;
		APMidasResponse response = new APMidasResponse();
		response.resultCode = nextResult;
		nextResult = RESULT_FAILED;
		callBack.MidasPayCallBack(response);
	}

	public static void launchNet(Activity activity, APMidasNetRequest request, IAPMidasNetCallBack callBack) {
		lastRequest = request;
		String reply = nextNetReply;
		nextNetReply = null;
		if (reply == null)
			callBack.MidasNetError(request.reqType, RESULT_FAILED, "no billing server");
		else
			callBack.MidasNetFinish(request.reqType, reply);
	}

	/** For tests: the resultCode of the next launchPay only. */
	public static void setNextResult(int resultCode) {
		nextResult = resultCode;
	}

	/** For tests: the reply text of the next launchNet only. */
	public static void setNextNetReply(String reply) {
		nextNetReply = reply;
	}
}
