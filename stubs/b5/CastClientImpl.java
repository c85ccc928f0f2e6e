// Stand-in for the Cast client implementation of Google Play services' Cast SDK (the service
// connection to the Cast device), which is not rebuilt here: no Cast service stands behind it, and
// of what it is built with only what its base client takes is kept.
package b5;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class CastClientImpl extends GmsClient<IInterface> {
    /** Service id handed to the base client; no service answers to it here. */
    private static final int SERVICE_ID = 0;

    public CastClientImpl(Context context, Looper looper, ClientSettings settings, CastDevice device,
            long flags, x4.CastConnectionListener listener, Bundle extras, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, SERVICE_ID, settings, connectionCallbacks, failedListener);
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        // Gives null for any binder, so no service interface is ever made, unlike the Cast SDK's
        // client, which wraps the binder in its device-controller interface.
        return null;
    }

    @Override
    protected String getServiceDescriptor() {
        return "";
    }

    @Override
    protected String getStartServiceAction() {
        return "";
    }
}
