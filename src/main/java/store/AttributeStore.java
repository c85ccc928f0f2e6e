/*
 * Contract for small per-file values, which StoreProvider keeps in SQLite. The -1 and "" defaults
 * let callers read without a separate existence check.
 */
package store;

import java.io.File;

/**
 * Per-file int and string attributes, keyed by the file's absolute path and an attribute name.
 */
public interface AttributeStore {

    /** The stored int, or -1 when none is stored. */
    int getIntAttribute(File file, String key);

    /** The stored string, or "" when none is stored. */
    String getStringAttribute(File file, String key);

    void putIntAttribute(File file, String key, int value);

    void putStringAttribute(File file, String key, String value);
}
