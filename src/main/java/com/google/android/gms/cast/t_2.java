package com.google.android.gms.cast;

public final class t_2 implements Runnable {
    public final a0_2 k;
    public final int l;

    /**
     * Carries a status code that run later hands to Q(owner.a).b.
     */
    public t_2(a0_2 owner, int statusCode) {
        this.k = owner;
        this.l = statusCode;
    }

    @Override
    public final void run() {
        a0_2 owner = this.k;
        int statusCode = this.l;
        b0_2.Q(owner.a).b(statusCode);
    }
}
