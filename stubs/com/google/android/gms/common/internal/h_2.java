// Stand-in for the argument checks of Google Play services (basement).
package com.google.android.gms.common.internal;

public final class h_2 {
    private h_2() {
    }

    /** Returns reference, or throws NullPointerException with message when it is null. */
    public static <T> T j(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
