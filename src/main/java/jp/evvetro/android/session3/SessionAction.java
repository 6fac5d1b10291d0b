package jp.evvetro.android.session3;

/**
 * What happened to a session in one update: it began, it was seen again, or it ended.
 */
public enum SessionAction {
    ARRIVE,
    SIGHT,
    DEPART
}
