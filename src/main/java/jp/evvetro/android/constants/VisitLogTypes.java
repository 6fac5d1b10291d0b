/*
 * Holds the three visit log type names and returns the same static array on every call, so callers
 * must not modify it.
 */
package jp.evvetro.android.constants;

public final class VisitLogTypes {
    public static final VisitLogTypes INSTANCE = new VisitLogTypes();
    private static final String[] VISIT_LOG_TYPES = {"vl_user", "vl_area", "vl_error"};

    private VisitLogTypes() {
    }

    public static String[] getVisitLogTypes() {
        return VISIT_LOG_TYPES;
    }
}
