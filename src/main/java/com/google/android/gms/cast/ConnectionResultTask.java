/*
 * When run, applies the outcome of a connection attempt to the owner's CastClient: it sets the
 * client's connection state, notifies every registered connection listener and, only on failure,
 * tears the client down. The state numbers match those in ConnectionSuspendedTask (3) and
 * DisconnectedTask (1).
 */
package com.google.android.gms.cast;

public final class ConnectionResultTask implements Runnable {
    public final CastClientCallbacks owner;
    public final int statusCode;

    public ConnectionResultTask(CastClientCallbacks owner, int statusCode) {
        this.owner = owner;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        // Status 0 sets state 2 and calls onConnected() on each listener; any other status sets
        // state 1, passes it to onConnectionFailed, then calls tearDown.
        if (statusCode == 0) {
            CastClient.setConnectionState(owner.client, 2);
            // Y and X are both called with true, only on the success path and before any listener
            // is notified.
            CastClient.Y(owner.client, true);
            CastClient.X(owner.client, true);
            // Iteration holds the list's lock, so code that changes the list must use the same
            // lock.
            synchronized (CastClient.getListeners(owner.client)) {
                for (x4.CastConnectionListener listener : CastClient.getListeners(owner.client)) {
                    listener.onConnected();
                }
                // Returning here skips the state-1 path and the call to tearDown.
                return;
            }
        }
        // Reached only for a nonzero status, which every listener receives unchanged as the
        // argument of onConnectionFailed.
        CastClient.setConnectionState(owner.client, 1);
        synchronized (CastClient.getListeners(owner.client)) {
            for (x4.CastConnectionListener listener : CastClient.getListeners(owner.client)) {
                listener.onConnectionFailed(statusCode);
            }
        }
        CastClient.tearDown(owner.client);
    }
}
