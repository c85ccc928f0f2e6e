package com.google.android.gms.cast;

import com.google.android.gms.tasks.Task;

/**
 * Every operation except d returns a Void task.
 */
public interface n0_2 {
    void d(x4.l0_2 listener);

    Task<Void> e();

    Task<Void> f(String applicationName, String relaunchMode);

    Task<Void> g(String namespace);

    Task<Void> h(String namespace, Cast.MessageReceivedCallback listener);

    Task<Void> c();
}
