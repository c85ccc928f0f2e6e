package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

final class s_2 extends f5.a_2.a_3 {
   @Override
   public final f5.a_2.f_2 b(Context context, Looper looper, com.google.android.gms.common.internal.c_2 settings, Object options,
         f5.f_2.a_2 connectionCallbacks, f5.f_2.b_2 failedListener) {
      // A cast to c_2.b_2 throws ClassCastException for options of another type, while null passes
      // the cast.
      c_2.b_2 castOptions = (c_2.b_2) options;
      com.google.android.gms.common.internal.h_2.j(castOptions, "Setting the API options is required.");
      return new b5.o0_2(context, looper, settings, castOptions.b, castOptions.e, castOptions.d, castOptions.f, connectionCallbacks, failedListener);
   }
}
