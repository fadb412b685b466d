package com.tencent.midas.api.request;

/** Stand-in for the Midas billing SDK: a query to the billing server. */
public class APMidasNetRequest extends APMidasBaseRequest {
	public static final String NET_REQ_MP = "mp";
	public String reqType;
}
