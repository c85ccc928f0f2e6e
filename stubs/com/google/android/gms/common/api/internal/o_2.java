// Stand-in for the remote call of Google Play services (base): run against the client and the
// task source that receives its result.
package com.google.android.gms.common.api.internal;

public interface o_2 {
    void a(Object clientImpl, Object taskSource);
}
