package com.google.android.gms.cast;

public final class t_2 implements Runnable {
    public final CastClientCallbacks k;
    public final int l;

    /**
     * Carries a status code that run later hands to getCastListener(owner.client).onConnectionFailed.
     */
    public t_2(CastClientCallbacks owner, int statusCode) {
        this.k = owner;
        this.l = statusCode;
    }

    @Override
    public final void run() {
        CastClientCallbacks owner = this.k;
        int statusCode = this.l;
        CastClient.getCastListener(owner.client).onConnectionFailed(statusCode);
    }
}
