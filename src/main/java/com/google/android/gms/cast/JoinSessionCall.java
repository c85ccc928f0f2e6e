/*
 * Deferred join request: the constructor captures the client and two strings, and accept, called
 * later with the implementation client and a task source, forwards all of them to
 * CastClient.joinSession, so that call decides how the Void task completes.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class JoinSessionCall implements RemoteCall<b5.CastClientImpl, TaskCompletionSource<Void>> {
    public final CastClient client;
    public final String sessionId;
    public final String sessionState;

    /**
     * applicationId is dropped; sessionId and sessionState are both passed to joinSession after a
     * null.
     */
    public JoinSessionCall(CastClient client, String applicationId, String sessionId, String sessionState) {
        this.client = client;
        this.sessionId = sessionId;
        this.sessionState = sessionState;
    }

    @Override
    public final void accept(b5.CastClientImpl clientImpl, TaskCompletionSource<Void> taskSource) {
        client.joinSession(null, sessionId, sessionState, clientImpl, taskSource);
    }
}
