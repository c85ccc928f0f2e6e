package com.google.android.gms.cast;

/**
 * Every operation except d returns a Void task.
 */
public interface n0_2 {
    void d(x4.l0_2 listener);

    f6.i_2<Void> e();

    f6.i_2<Void> f(String applicationName, String relaunchMode);

    f6.i_2<Void> g(String namespace);

    f6.i_2<Void> h(String namespace, c_2.d_2 listener);

    f6.i_2<Void> c();
}
