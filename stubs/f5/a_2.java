// Stand-in for the API description of Google Play services (base): the builder of its client
// (a_3) and the client type (f_2).
package f5;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class a_2 {
    private a_2() {
    }

    /** A client made by an a_3 builder. */
    public interface f_2 {
    }

    /** Builds the client from the settings and the API options. */
    public abstract static class a_3 {
        public abstract f_2 b(Context context, Looper looper, ClientSettings settings, Object options,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener);
    }
}
