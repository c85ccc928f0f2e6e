/*
 * Deferred launch request built like JoinSessionCall: the two ids are captured now, and accept
 * hands them, together with the implementation client and the task source, to
 * CastClient.launchApplication, which decides how the Void task completes.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Calls CastClient.launchApplication with the captured application and session ids, passing null
 * as the third argument.
 */
public final class LaunchApplicationCall implements RemoteCall<b5.CastClientImpl, TaskCompletionSource<Void>> {
    public final CastClient client;
    /**
     * Both ids are stored exactly as given, null included, and are read only when accept runs.
     */
    public final String applicationId;
    public final String sessionId;

    /**
     * The fourth argument is neither stored nor used.
     */
    public LaunchApplicationCall(CastClient client, String applicationId, String sessionId, LaunchOptions unused) {
        this.client = client;
        this.applicationId = applicationId;
        this.sessionId = sessionId;
    }

    @Override
    public final void accept(b5.CastClientImpl clientImpl, TaskCompletionSource<Void> taskSource) {
        client.launchApplication(applicationId, sessionId, null, clientImpl, taskSource);
    }
}
