/*
 * Contract for passing on events with a parameter Bundle, and user property values, each under a
 * caller-given origin.
 */
package analytics;

import android.os.Bundle;

/**
 * Lets other SDKs log events and set user properties through the measurement SDK.
 */
public interface AnalyticsConnector {

    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle params);
}
