/*
 * Runnable that passes a stored list, limit and flag to a static method of au, then may empty the
 * list.
 */
package com.tencent.wxop.stat;

import java.util.List;

class av implements Runnable {
    final au owner;
    final List events;
    final int limit;
    final boolean forceSend;
    final boolean clearAfter;
    
    av(au owner, List events, int limit, boolean forceSend, boolean clearAfter) {
        this.owner = owner;
        this.events = events;
        this.limit = limit;
        this.forceSend = forceSend;
        this.clearAfter = clearAfter;
    }
    
    @Override
    public void run() {
        au.access$3900(this.owner, this.events, this.limit, this.forceSend);
        // Clearing happens only after that call returns, so the call sees the full list.
        if (clearAfter) {
            this.events.clear();
        }
    }
}
