package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.t2_2;

import java.util.concurrent.ConcurrentHashMap;

import events.EventSubscriber;
import measurement.MeasurementService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.b_2;
import datacollection.DataCollectionState;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    private static volatile AnalyticsConnector instance;
    final MeasurementService delegate;

    AnalyticsConnectorImpl(MeasurementService service) {
        Preconditions.checkNotNull(service);
        this.delegate = service;
        new ConcurrentHashMap();
    }

    public static AnalyticsConnector initialize(FirebaseApp app, Context context, EventSubscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.r()) {
                        subscriber.subscribe(DataCollectionState.class, Runnable::run, event -> {
                            boolean enabled = ((DataCollectionState) event.getPayload()).enabled;
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).delegate.setDataCollectionEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.q());
                    }
                    instance = new AnalyticsConnectorImpl(t2_2.r(context, null, null, null, bundle).o());
                }
            }
        }
        return instance;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!b_2.d(origin)) {
            return;
        }
        if (!b_2.e(origin, name)) {
            return;
        }
        this.delegate.setUserProperty(origin, name, value);
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        if (!b_2.d(origin)) {
            return;
        }
        if (!b_2.c(name, params)) {
            return;
        }
        if (!b_2.b(origin, name, params)) {
            return;
        }
        b_2.a(origin, name, params);
        this.delegate.logEvent(origin, name, params);
    }
}
