package com.tencent.midas.api;

import com.pay.api.APPayResponseInfo;

/** Stand-in for the Midas billing SDK's purchase result: the same fields as APPayResponseInfo. */
public class APMidasResponse extends APPayResponseInfo {
}
