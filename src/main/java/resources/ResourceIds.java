/*
 * Holds three layout resource ids as fixed int constants.
 */
package resources;

public final class ResourceIds {
    public static final int primaryLayoutId = 2131427330;


    public static final int secondaryLayoutId = 2131427372;
    public static final int tertiaryLayoutId = 2131427389;
}
