package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

final class s_2 extends Api.AbstractClientBuilder<b5.o0_2, Object> {
   @Override
   public final b5.o0_2 buildClient(Context context, Looper looper, ClientSettings settings, Object options,
         GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
      // A cast to c_2.b_2 throws ClassCastException for options of another type, while null passes
      // the cast.
      c_2.b_2 castOptions = (c_2.b_2) options;
      Preconditions.checkNotNull(castOptions, "Setting the API options is required.");
      return new b5.o0_2(context, looper, settings, castOptions.b, castOptions.e, castOptions.d, castOptions.f, connectionCallbacks, failedListener);
   }
}
