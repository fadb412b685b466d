package com.tencent.wxop.stat;

import java.util.List;

class av implements Runnable {
    final au e;
    final List a;
    final int b;
    final boolean c;
    final boolean d;
    
    av(au owner, List events, int limit, boolean forceSend, boolean clearAfter) {
        this.e = owner;
        this.a = events;
        this.b = limit;
        this.c = forceSend;
        this.d = clearAfter;
    }
    
    @Override
    public void run() {
        au.access$3900(this.e, this.a, this.b, this.c);
        // Clearing happens only after the call returns, and it empties the caller's own list, not
        // a copy.
        if (d) {
            this.a.clear();
        }
    }
}
