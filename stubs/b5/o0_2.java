// Stand-in for the Cast client implementation of Google Play services' Cast SDK (the service
// connection to the Cast device), which is not rebuilt here; nothing reads what it is built with.
package b5;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class o0_2 implements f5.a_2.f_2 {

    public o0_2(Context context, Looper looper, ClientSettings settings, CastDevice device,
            long flags, x4.l0_2 listener, Bundle extras, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
    }
}
