package com.google.android.gms.cast;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class r_2 implements RemoteCall<b5.o0_2, TaskCompletionSource<Void>> {
    public final b0_2 a;
    public final String b;
    public final String c;

    /**
     * applicationId is dropped; b holds sessionId and c holds sessionState, both passed to D after
     * a null.
     */
    public r_2(b0_2 client, String applicationId, String sessionId, String sessionState) {
        this.a = client;
        this.b = sessionId;
        this.c = sessionState;
    }

    @Override
    public final void accept(b5.o0_2 clientImpl, TaskCompletionSource<Void> taskSource) {
        a.D(null, b, c, clientImpl, taskSource);
    }
}
