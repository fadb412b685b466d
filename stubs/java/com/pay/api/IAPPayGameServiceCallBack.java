package com.pay.api;

/** Stand-in for the Midas billing SDK's game service callback. */
public interface IAPPayGameServiceCallBack {
	void PayGameServiceCallBack(APPayResponseInfo info);
	void PayGameNeedLogin();
}
