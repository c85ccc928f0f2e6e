package com.google.android.gms.cast;

import java.util.List;

public final class u_2 implements Runnable {
    public final a0_2 k;
    public final int l;

    public u_2(a0_2 owner, int statusCode) {
        this.k = owner;
        this.l = statusCode;
    }

    @Override
    public final void run() {
        a0_2 owner = this.k;
        int statusCode = this.l;
        // Status 0 sets state 2 and calls a() on each listener; any other status sets state 1,
        // passes it to b, then calls v.
        if (statusCode == 0) {
            b0_2.G(owner.a, 2);
            b0_2.Y(owner.a, true);
            b0_2.X(owner.a, true);
            // Iteration holds the list's lock, so code that changes the list must use the same
            // lock.
            synchronized (b0_2.U(owner.a)) {
                for (x4.l0_2 listener : (List<x4.l0_2>) b0_2.U(owner.a)) {
                    listener.a();
                }
                // Returning here skips the state-1 path and the call to v.
                return;
            }
        }
        b0_2.G(owner.a, 1);
        synchronized (b0_2.U(owner.a)) {
            for (x4.l0_2 listener : (List<x4.l0_2>) b0_2.U(owner.a)) {
                listener.b(statusCode);
            }
        }
        b0_2.v(owner.a);
    }
}
