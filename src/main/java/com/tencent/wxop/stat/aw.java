package com.tencent.wxop.stat;

import java.util.List;

class aw implements Runnable {
    final au d;
    final List a;
    final boolean b;
    final boolean c;
    
    aw(au owner, List events, boolean forceSend, boolean clearAfter) {
        this.d = owner;
        this.a = events;
        this.b = forceSend;
        this.c = clearAfter;
    }
    
    @Override
    public void run() {
        au.access$4000(this.d, this.a, this.b);
        // As in av, clearing comes after the call and empties the exact list passed in.
        if (c) {
            this.a.clear();
        }
    }
}
