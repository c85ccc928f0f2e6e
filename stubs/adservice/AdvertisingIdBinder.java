// Stand-in for Google Play services' advertising-id service (bound with action
// com.google.android.gms.ads.identifier.service.START), which no machine here has. It answers the two calls
// app.adinfo.AdvertisingIdClient makes on interface com.google.android.gms.ads.identifier.internal.IAdvertisingIdService:
// code 1 returns the advertising id, code 2 whether limit-ad-tracking is on. A run registers it with Robolectric
// (ShadowApplication.setComponentNameAndServiceForBindService...).
package adservice;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdBinder extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String advertisingId;
    private final boolean limitAdTracking;

    /** A new random id, as a device makes one; limit-ad-tracking off. */
    public AdvertisingIdBinder() {
        this(UUID.randomUUID().toString(), false);
    }

    public AdvertisingIdBinder(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(advertisingId);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                reply.writeNoException();
                reply.writeInt(limitAdTracking ? 1 : 0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
