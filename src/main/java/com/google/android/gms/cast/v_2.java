package com.google.android.gms.cast;

import java.util.List;

public final class v_2 implements Runnable {
    public final a0_2 k;
    public final int l;

    public v_2(a0_2 owner, int statusCode) {
        this.k = owner;
        this.l = statusCode;
    }

    @Override
    public final void run() {
        a0_2 owner = this.k;
        int statusCode = this.l;
        // Z runs before the state is set to 1 and listeners receive d(statusCode).
        b0_2.Z(owner.a);
        b0_2.G(owner.a, 1);
        synchronized (b0_2.U(owner.a)) {
            for (x4.l0_2 listener : (List<x4.l0_2>) b0_2.U(owner.a)) {
                listener.d(statusCode);
            }
        }
        b0_2.v(owner.a);
        b0_2 client = owner.a;
        // T receives the client's own j field, after v has run.
        b0_2.T(client, client.j);
    }
}
