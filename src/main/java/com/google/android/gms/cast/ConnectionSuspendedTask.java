/*
 * Runnable that marks the owner's client as suspended (state 3) and passes the status code to
 * every connection listener; the client stays set up, so a later result or disconnect task can
 * still set another state.
 */
package com.google.android.gms.cast;

public final class ConnectionSuspendedTask implements Runnable {
    public final CastClientCallbacks owner;
    public final int statusCode;

    public ConnectionSuspendedTask(CastClientCallbacks owner, int statusCode) {
        this.owner = owner;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        // Sets state 3 and passes the status to each listener's onConnectionSuspended, without
        // calling tearDown.
        CastClient.setConnectionState(owner.client, 3);
        // The listeners are walked under the list's own lock, as in the other connection tasks.
        synchronized (CastClient.getListeners(owner.client)) {
            for (x4.CastConnectionListener listener : CastClient.getListeners(owner.client)) {
                listener.onConnectionSuspended(statusCode);
            }
        }
    }
}
