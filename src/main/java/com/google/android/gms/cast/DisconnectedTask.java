/*
 * Finishes a disconnect on the owner's client with the same notify-then-tearDown shape as the
 * failure path of ConnectionResultTask, but using onDisconnected, with one extra call before and
 * one after. statusCode goes only to the listeners; the final report uses a value read from the
 * client itself.
 */
package com.google.android.gms.cast;

public final class DisconnectedTask implements Runnable {
    public final CastClientCallbacks owner;
    public final int statusCode;

    public DisconnectedTask(CastClientCallbacks owner, int statusCode) {
        this.owner = owner;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        // Z runs before the state is set to 1 and listeners receive onDisconnected(statusCode).
        CastClient.Z(owner.client);
        CastClient.setConnectionState(owner.client, 1);
        synchronized (CastClient.getListeners(owner.client)) {
            for (x4.CastConnectionListener listener : CastClient.getListeners(owner.client)) {
                listener.onDisconnected(statusCode);
            }
        }
        CastClient.tearDown(owner.client);
        CastClient client = owner.client;
        // onConnectionEnded receives the client's own disconnectReason field, after tearDown has
        // run.
        CastClient.onConnectionEnded(client, client.disconnectReason);
    }
}
