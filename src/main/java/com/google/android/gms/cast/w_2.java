package com.google.android.gms.cast;

public final class w_2 implements Runnable {
    public final CastClientCallbacks k;
    public final int l;

    public w_2(CastClientCallbacks owner, int statusCode) {
        this.k = owner;
        this.l = statusCode;
    }

    @Override
    public final void run() {
        CastClientCallbacks owner = this.k;
        int statusCode = this.l;
        // Sets state 3 and passes the status to each listener's onConnectionSuspended, without
        // calling tearDown.
        CastClient.setConnectionState(owner.client, 3);
        synchronized (CastClient.getListeners(owner.client)) {
            for (x4.CastConnectionListener listener : CastClient.getListeners(owner.client)) {
                listener.onConnectionSuspended(statusCode);
            }
        }
    }
}
