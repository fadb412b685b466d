/*
 * Runnable that passes a stored list and flag to a static method of au, without a limit, then may
 * empty the list.
 */
package com.tencent.wxop.stat;

import java.util.List;

class aw implements Runnable {
    final au owner;
    final List events;
    final boolean forceSend;
    final boolean clearAfter;
    
    aw(au owner, List events, boolean forceSend, boolean clearAfter) {
        this.owner = owner;
        this.events = events;
        this.forceSend = forceSend;
        this.clearAfter = clearAfter;
    }
    
    @Override
    public void run() {
        au.access$4000(this.owner, this.events, this.forceSend);
        // The field holds the caller's list object, so clearing here empties that same list for
        // the caller too.
        if (clearAfter) {
            this.events.clear();
        }
    }
}
