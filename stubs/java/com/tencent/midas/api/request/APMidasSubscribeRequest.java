package com.tencent.midas.api.request;

/** Stand-in for the Midas billing SDK: a subscription to a product of a service. */
public class APMidasSubscribeRequest extends APMidasBaseRequest {
	public String serviceCode;
	public String serviceName;
	public String productId;
	public String remark;
}
