package com.tencent.wxop.stat;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the stats SDK's sender that av and aw call back: it keeps what it was sent. */
public class au {
	public final List<Object> sent = new ArrayList<Object>();

	static void access$3900(au owner, List events, int limit, boolean forceSend) {
		owner.sent.addAll(events);
	}

	static void access$4000(au owner, List events, boolean forceSend) {
		owner.sent.addAll(events);
	}
}
