// Stand-in for the Cast client of Google Play services' Cast SDK (the device-side connection to a
// Cast receiver), which is not rebuilt here. It keeps what the listener runnables (the *Task
// classes) and the remote calls LaunchApplicationCall and JoinSessionCall act on: the connection
// state, the listener list, the namespace callbacks and the device; the statuses it is handed are
// read by nothing here. No receiver stands behind it, so calls that would need one fail their task.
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

public class CastClient implements CastClientApi {
    private static final Logger LOGGER = new Logger();

    /** Callbacks for incoming messages, by namespace. */
    final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
    /** Reason code handed to onConnectionEnded when the connection drops. */
    int disconnectReason;

    private final CastDevice device;
    private final x4.CastConnectionListener castListener;
    private final List<x4.CastConnectionListener> listeners = new ArrayList<>();
    /** 1 disconnected, 2 connected, 3 suspended. */
    int connectionState = 1;
    /**
     * Arguments of the last launchApplication or joinSession call: application id, session id, and
     * the third value.
     */
    Object[] lastRequest;

    public CastClient(CastDevice device, x4.CastConnectionListener castListener) {
        this.device = device;
        this.castListener = castListener;
    }

    /** Logger of the client. */
    public static final class Logger {
        public void d(String format, Object... args) {
            Log.d("CastClient", String.format(Locale.ROOT, format, args));
        }
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static CastDevice getDevice(CastClient client) {
        return client.device;
    }

    public static x4.CastConnectionListener getCastListener(CastClient client) {
        return client.castListener;
    }

    public static List<x4.CastConnectionListener> getListeners(CastClient client) {
        return client.listeners;
    }

    public static void setConnectionState(CastClient client, int state) {
        client.connectionState = state;
    }

    public static void X(CastClient client, boolean pending) {
    }

    public static void Y(CastClient client, boolean pending) {
    }

    /** Tears the session down: the namespace callbacks are dropped. */
    public static void tearDown(CastClient client) {
        synchronized (client.messageCallbacks) {
            client.messageCallbacks.clear();
        }
    }

    public static void Z(CastClient client) {
    }

    public static void onConnectionEnded(CastClient client, int reason) {
        LOGGER.d("Connection ended, reason %d", reason);
    }

    public static void updateApplicationStatus(CastClient client, b5.ApplicationStatus status) {
    }

    public static void updateDeviceStatus(CastClient client, b5.DeviceStatus status) {
    }

    /** Launches or joins an application; no receiver answers here, so the task fails. */
    public void launchApplication(String applicationId, String sessionId, LaunchOptions options, b5.CastClientImpl clientImpl, TaskCompletionSource<Void> result) {
        lastRequest = new Object[] {applicationId, sessionId, options};
        result.setException(new IllegalStateException("No Cast receiver is connected"));
    }

    /** Joins a session in a given state; no receiver answers here, so the task fails. */
    public void joinSession(String applicationId, String sessionId, String sessionState, b5.CastClientImpl clientImpl, TaskCompletionSource<Void> result) {
        lastRequest = new Object[] {applicationId, sessionId, sessionState};
        result.setException(new IllegalStateException("No Cast receiver is connected"));
    }

    @Override
    public void addConnectionListener(x4.CastConnectionListener listener) {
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
    public Task<Void> removeMessageReceivedCallbacks(String namespace) {
        synchronized (messageCallbacks) {
            messageCallbacks.remove(namespace);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback listener) {
        synchronized (messageCallbacks) {
            messageCallbacks.put(namespace, listener);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> disconnect() {
        // Succeeds at once, with no device to leave: it only sets state 1 and drops the namespace
        // callbacks, where the Cast SDK's client closes its connection to the device.
        setConnectionState(this, 1);
        tearDown(this);
        return Tasks.forResult(null);
    }
}
