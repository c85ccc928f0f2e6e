/*
 * Wraps one process-wide AppMeasurementSdk so that events and user properties reach it only after
 * AnalyticsValidator approves them. initialize builds the single instance under a class lock. For
 * the default app only, it passes the data-collection default in a bundle and subscribes to later
 * changes of that setting, which it forwards to the same delegate. setUserProperty and logEvent
 * drop invalid input silently instead of throwing.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.AnalyticsValidator;
import com.google.firebase.events.Subscriber;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * volatile so the unlocked first null check in initialize sees a fully built object written by
     * another thread.
     */
    private static volatile AnalyticsConnector instance;
    final AppMeasurementSdk delegate;

    AnalyticsConnectorImpl(AppMeasurementSdk service) {
        Preconditions.checkNotNull(service);
        this.delegate = service;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance is set, and the
     * inner one stops two racing threads from both building an SDK instance. Later calls ignore
     * their arguments and return the first instance, even for a different app.
     */
    public static AnalyticsConnector initialize(FirebaseApp app, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // Stays empty for non-default apps, so only the default app passes its
                    // data-collection default to the SDK.
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        // Runnable::run delivers the event on the publishing thread, and the
                        // handler takes the same class lock as initialization before it reads
                        // instance.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                            synchronized (AnalyticsConnectorImpl.class) {
                                // zza(boolean) is the SDK's setDataCollectionEnabled.
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).delegate.zza(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(AppMeasurementSdk.getInstance(context, null, null, null, bundle));
                }
            }
        }
        return instance;
    }

    /**
     * Returns without effect if the origin or the property name fails validation, and nothing
     * reports the rejection to the caller.
     */
    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!AnalyticsValidator.isValidOrigin(origin)) {
            return;
        }
        if (!AnalyticsValidator.isValidUserProperty(origin, name)) {
            return;
        }
        this.delegate.setUserProperty(origin, name, value);
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // Replaced with an empty bundle before validation, so the validators and the delegate
        // never receive null.
        if (params == null) {
            params = new Bundle();
        }
        if (!AnalyticsValidator.isValidOrigin(origin)) {
            return;
        }
        if (!AnalyticsValidator.isValidEvent(name, params)) {
            return;
        }
        if (!AnalyticsValidator.isAllowedEvent(origin, name, params)) {
            return;
        }
        // Runs on the caller's own bundle, not a copy, after all three checks pass and just before
        // the bundle is handed on.
        AnalyticsValidator.truncateParameterValues(origin, name, params);
        this.delegate.logEvent(origin, name, params);
    }
}
