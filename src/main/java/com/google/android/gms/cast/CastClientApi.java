/*
 * Contract a cast client offers: connection listeners, one message callback per namespace,
 * disconnect, and the operations e and f, whose completion is reported through Tasks rather than
 * return values.
 */
package com.google.android.gms.cast;

import com.google.android.gms.tasks.Task;

/**
 * Every operation except addConnectionListener returns a Void task.
 */
public interface CastClientApi {
    void addConnectionListener(x4.CastConnectionListener listener);

    Task<Void> e();

    Task<Void> f(String applicationName, String relaunchMode);

    Task<Void> removeMessageReceivedCallbacks(String namespace);

    /**
     * A namespace maps to one callback, which is why removing one needs only the namespace.
     */
    Task<Void> setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback listener);

    Task<Void> disconnect();
}
