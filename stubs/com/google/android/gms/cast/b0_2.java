// Stand-in for the Cast client of Google Play services' Cast SDK (the device-side connection to a
// Cast receiver), which is not rebuilt here. It keeps what the listener runnables t_2..z_2 and the
// remote calls q_2 and r_2 act on: the connection state, the listener list, the namespace
// callbacks and the device; the statuses it is handed are read by nothing here. No receiver stands
// behind it, so calls that would need one fail their task.
package com.google.android.gms.cast;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class b0_2 implements n0_2 {
    private static final Logger LOGGER = new Logger();

    /** Callbacks for incoming messages, by namespace. */
    final Map<String, Cast.MessageReceivedCallback> B = new HashMap<>();
    /** Reason code handed to T when the connection drops. */
    int j;

    private final CastDevice device;
    private final x4.l0_2 castListener;
    private final List<x4.l0_2> listeners = new ArrayList<>();
    /** 1 disconnected, 2 connected, 3 suspended. */
    int connectionState = 1;
    /** Arguments of the last A or D call: application id, session id, and the third value. */
    Object[] lastRequest;

    public b0_2(CastDevice device, x4.l0_2 castListener) {
        this.device = device;
        this.castListener = castListener;
    }

    /** Logger of the client. */
    public static final class Logger {
        public void a(String format, Object... args) {
            Log.d("CastClient", String.format(Locale.ROOT, format, args));
        }
    }

    public static Logger S() {
        return LOGGER;
    }

    public static CastDevice R(b0_2 client) {
        return client.device;
    }

    public static x4.l0_2 Q(b0_2 client) {
        return client.castListener;
    }

    public static List<x4.l0_2> U(b0_2 client) {
        return client.listeners;
    }

    public static void G(b0_2 client, int state) {
        client.connectionState = state;
    }

    public static void X(b0_2 client, boolean pending) {
    }

    public static void Y(b0_2 client, boolean pending) {
    }

    /** Tears the session down: the namespace callbacks are dropped. */
    public static void v(b0_2 client) {
        synchronized (client.B) {
            client.B.clear();
        }
    }

    public static void Z(b0_2 client) {
    }

    public static void T(b0_2 client, int reason) {
        LOGGER.a("Connection ended, reason %d", reason);
    }

    public static void a0(b0_2 client, b5.c_2 status) {
    }

    public static void b0(b0_2 client, b5.p0_2 status) {
    }

    /** Launches or joins an application; no receiver answers here, so the task fails. */
    public void A(String applicationId, String sessionId, LaunchOptions options, b5.o0_2 clientImpl, TaskCompletionSource<Void> result) {
        lastRequest = new Object[] {applicationId, sessionId, options};
        result.setException(new IllegalStateException("No Cast receiver is connected"));
    }

    /** Joins a session in a given state; no receiver answers here, so the task fails. */
    public void D(String applicationId, String sessionId, String sessionState, b5.o0_2 clientImpl, TaskCompletionSource<Void> result) {
        lastRequest = new Object[] {applicationId, sessionId, sessionState};
        result.setException(new IllegalStateException("No Cast receiver is connected"));
    }

    @Override
    public void d(x4.l0_2 listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public Task<Void> e() {
        return Tasks.forException(new IllegalStateException("No Cast receiver is connected"));
    }

    @Override
    public Task<Void> f(String applicationName, String relaunchMode) {
        return Tasks.forException(new IllegalStateException("No Cast receiver is connected"));
    }

    @Override
    public Task<Void> g(String namespace) {
        synchronized (B) {
            B.remove(namespace);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> h(String namespace, Cast.MessageReceivedCallback listener) {
        synchronized (B) {
            B.put(namespace, listener);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> c() {
        G(this, 1);
        v(this);
        return Tasks.forResult(null);
    }
}
