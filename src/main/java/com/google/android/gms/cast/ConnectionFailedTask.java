/*
 * Runnable that reports a failed connection to the cast listener of the owner's client; unlike
 * ConnectionResultTask, it changes no connection state and does no teardown.
 */
package com.google.android.gms.cast;

public final class ConnectionFailedTask implements Runnable {
    public final CastClientCallbacks owner;
    public final int statusCode;

    /**
     * Carries a status code that run later hands to
     * getCastListener(owner.client).onConnectionFailed.
     */
    public ConnectionFailedTask(CastClientCallbacks owner, int statusCode) {
        this.owner = owner;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        CastClient.getCastListener(owner.client).onConnectionFailed(statusCode);
    }
}
