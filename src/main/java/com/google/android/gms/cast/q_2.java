package com.google.android.gms.cast;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Calls b0_2.A with the captured application and session ids, passing null as the third argument.
 */
public final class q_2 implements RemoteCall<b5.o0_2, TaskCompletionSource<Void>> {
    public final b0_2 a;
    public final String b;
    public final String c;

    /**
     * The fourth argument is neither stored nor used.
     */
    public q_2(b0_2 client, String applicationId, String sessionId, LaunchOptions unused) {
        this.a = client;
        this.b = applicationId;
        this.c = sessionId;
    }

    @Override
    public final void accept(b5.o0_2 clientImpl, TaskCompletionSource<Void> taskSource) {
        a.A(b, c, null, clientImpl, taskSource);
    }
}
