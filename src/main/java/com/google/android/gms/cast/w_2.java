package com.google.android.gms.cast;

import java.util.List;

public final class w_2 implements Runnable {
    public final a0_2 k;
    public final int l;

    public w_2(a0_2 owner, int statusCode) {
        this.k = owner;
        this.l = statusCode;
    }

    @Override
    public final void run() {
        a0_2 owner = this.k;
        int statusCode = this.l;
        // Sets state 3 and passes the status to each listener's c, without calling v.
        b0_2.G(owner.a, 3);
        synchronized (b0_2.U(owner.a)) {
            for (x4.l0_2 listener : (List<x4.l0_2>) b0_2.U(owner.a)) {
                listener.c(statusCode);
            }
        }
    }
}
