// Stand-in for the Cast API entry point of Google Play services' Cast SDK: its connection options
// (b_2).
package com.google.android.gms.cast;

import android.os.Bundle;

public final class c_2 {
    private c_2() {
    }

    /** Options of a Cast connection: the device, the listener, the flags and the extras. */
    public static final class b_2 {
        public CastDevice b;
        public x4.l0_2 d;
        public long e;
        public Bundle f;
    }
}
