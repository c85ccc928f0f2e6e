/*
 * Checks which calls AnalyticsConnectorImpl passes on to the measurement SDK. A RecordingSdk
 * records each forwarded call as a line of text, and each test compares those lines with the
 * expected list. A call the connector refuses leaves no line.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsAnalyticsConnectorTest {

    /** The measurement SDK with its logging calls recorded instead of sent to Play services. */
    static final class RecordingSdk extends AppMeasurementSdk {
        final List<String> calls = new ArrayList<>();

        RecordingSdk() {
            // Null is passed to the base constructor, so no Play services client sits behind this
            // SDK.
            super(null);
        }

        @Override
        public void logEvent(String origin, String name, Bundle params) {
            // Only the "item" parameter is recorded, giving lines such as "event fcm level_up
            // book".
            calls.add("event " + origin + " " + name + " " + params.getString("item"));
        }

        @Override
        public void setUserProperty(String origin, String name, Object value) {
            calls.add("property " + origin + " " + name + "=" + value);
        }
    }

    @Test
    public void forwardsCheckedCallsAndDropsRefusedOnes() {
        RecordingSdk sdk = new RecordingSdk();
        AnalyticsConnector connector = new AnalyticsConnectorImpl(sdk);
        Bundle params = new Bundle();
        params.putString("item", "book");

        // Of these six calls, only level_up with origin "fcm" and the favorite_genre property are
        // expected to get through. The first_open and firebase_campaign event names, the empty
        // origin, and the property name 9lives, which starts with a digit, must all be dropped.
        connector.logEvent("fcm", "level_up", params);
        connector.logEvent("fcm", "first_open", params);
        connector.logEvent("fcm", "firebase_campaign", params);
        connector.logEvent("", "level_up", params);
        connector.setUserProperty("fcm", "favorite_genre", "comics");
        connector.setUserProperty("fcm", "9lives", "x");

        assertEquals(List.of("event fcm level_up book", "property fcm favorite_genre=comics"), sdk.calls);
    }

    @Test
    public void refusesEventWithBadParameterName() {
        RecordingSdk sdk = new RecordingSdk();
        Bundle params = new Bundle();
        // A hyphen in one parameter key is enough for the whole event to be refused.
        params.putString("bad-key", "x");
        new AnalyticsConnectorImpl(sdk).logEvent("fcm", "level_up", params);
        assertEquals(0, sdk.calls.size());
    }
}
