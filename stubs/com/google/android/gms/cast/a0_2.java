// Stand-in for the Cast client's callback receiver (Google Play services' Cast SDK): it carries
// the client that the posted runnables t_2..z_2 act on.
package com.google.android.gms.cast;

public final class a0_2 {
    public final b0_2 a;

    public a0_2(b0_2 client) {
        this.a = client;
    }
}
