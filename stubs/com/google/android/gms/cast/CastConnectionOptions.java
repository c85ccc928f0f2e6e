// Stand-in for the options of a Cast connection (Cast.CastOptions of Google Play services' Cast
// SDK, whose fields are not public): the device, the listener, the flags and the extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastConnectionOptions {
    public CastDevice device;
    public x4.CastConnectionListener listener;
    public long flags;
    public Bundle extras;
}
