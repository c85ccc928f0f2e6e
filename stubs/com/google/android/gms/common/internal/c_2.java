// Stand-in for the client settings of Google Play services (basement): the builder passes them
// through to the client it builds.
package com.google.android.gms.common.internal;

public class c_2 {
}
