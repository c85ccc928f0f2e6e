/*
 * Static checks with no state. isValidName is the shared rule, applied with a limit of 24 for user
 * property names and 40 for event and parameter names. isValidEvent, isAllowedEvent and
 * truncateParameterValues handle an event's names, its reserved status and its String values.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks AnalyticsConnectorImpl runs before it forwards an event or a user property to the
 * measurement SDK, after the naming rules Google Analytics for Firebase documents: names start
 * with a letter, hold only letters, digits and underscores, and do not start with a reserved
 * prefix; event and parameter names take up to 40 characters, user property names up to 24; an
 * event takes up to 25 parameters and String parameter values up to 100 characters.
 */
public final class AnalyticsValidator {
    /**
     * Matched with startsWith, so a name that contains one of these prefixes only later, such as
     * my_ga_count, still passes.
     */
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    /** Event names the SDK logs itself; no origin may log them. */
    private static final Set<String> RESERVED_EVENTS = new HashSet<>(Arrays.asList(
            "ad_activeview", "ad_click", "ad_exposure", "ad_query", "ad_reward", "adunit_exposure",
            "app_background", "app_clear_data", "app_exception", "app_remove", "app_store_refund",
            "app_store_subscription_cancel", "app_store_subscription_convert",
            "app_store_subscription_renew", "app_update", "app_upgrade", "dynamic_link_app_open",
            "dynamic_link_app_update", "dynamic_link_first_open", "error", "first_open", "first_visit",
            "in_app_purchase", "notification_dismiss", "notification_foreground", "notification_open",
            "notification_receive", "os_update", "session_start", "session_start_with_rollout",
            "user_engagement"));

    private AnalyticsValidator() {
    }

    private static boolean isValidName(String name, int maxLength) {
        // Null, empty, too long or not starting with a letter fails at once; e.g. "2fast" fails on
        // its first character, and a 41-character event name fails on its length.
        if (name == null || name.isEmpty() || name.length() > maxLength || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, ASCII digits and the underscore pass: the c < 128 test shuts out
            // letters that isLetterOrDigit accepts, such as é, so a name starting with a non-ASCII
            // letter passes the first check but fails here.
            if (!(c == '_' || (c < 128 && Character.isLetterOrDigit(c)))) {
                return false;
            }
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the origin names the SDK that calls. */
    public static boolean isValidOrigin(String origin) {
        return origin != null && !origin.isEmpty();
    }

    /** Whether name is a user property name the origin may set. */
    public static boolean isValidUserProperty(String origin, String name) {
        return isValidName(name, 24);
    }

    /** Whether name is a valid event name and params holds at most 25 validly named parameters. */
    public static boolean isValidEvent(String name, Bundle params) {
        // params must not be null, because size() is called on it directly; a Bundle with 26 keys
        // fails here before any key is looked at.
        if (!isValidName(name, 40) || params.size() > 25) {
            return false;
        }
        for (String key : params.keySet()) {
            if (!isValidName(key, 40)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the origin may log the event: names the SDK logs itself are refused. */
    public static boolean isAllowedEvent(String origin, String name, Bundle params) {
        // Only exact names are refused: "Ad_Click" and "ad_click_2" are not in the set, so they
        // pass.
        return !RESERVED_EVENTS.contains(name);
    }

    /** Cuts String parameter values down to 100 characters. */
    public static void truncateParameterValues(String origin, String name, Bundle params) {
        // The loop walks a copy of the key set, so writing into params inside the loop does not
        // touch the set being iterated.
        for (String key : new ArrayList<>(params.keySet())) {
            Object value = params.get(key);
            if (value instanceof String && ((String) value).length() > 100) {
                // E.g. a 130-character value keeps its first 100 characters; non-String values,
                // and String values of 100 characters or fewer, are left as they are.
                params.putString(key, ((String) value).substring(0, 100));
            }
        }
    }
}
