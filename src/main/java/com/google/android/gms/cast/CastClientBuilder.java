/*
 * Builds the CastClientImpl behind the Cast API. The options object must be a
 * CastConnectionOptions; its device, flags, listener and extras, together with the connection and
 * failure callbacks, become the constructor arguments.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

final class CastClientBuilder extends Api.AbstractClientBuilder<b5.CastClientImpl, Object> {
   @Override
   public final b5.CastClientImpl buildClient(Context context, Looper looper, ClientSettings settings, Object options,
         GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
      // A cast to CastConnectionOptions throws ClassCastException for options of another type,
      // while null passes the cast.
      CastConnectionOptions castOptions = (CastConnectionOptions) options;
      // When the caller set no options, this fails with the message, rather than with a bare null
      // dereference when castOptions.device is read on the next line.
      Preconditions.checkNotNull(castOptions, "Setting the API options is required.");
      return new b5.CastClientImpl(context, looper, settings, castOptions.device, castOptions.flags, castOptions.listener, castOptions.extras, connectionCallbacks, failedListener);
   }
}
