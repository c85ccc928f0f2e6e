// Stand-in for the Cast client's callback receiver (Google Play services' Cast SDK): it carries
// the client that the posted runnables (the *Task classes) act on.
package com.google.android.gms.cast;

public final class CastClientCallbacks {
    public final CastClient client;

    public CastClientCallbacks(CastClient client) {
        this.client = client;
    }
}
