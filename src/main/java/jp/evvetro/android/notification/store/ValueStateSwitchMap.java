/*
 * Declares an empty final class with no declared members.
 */
package jp.evvetro.android.notification.store;

public final class ValueStateSwitchMap {
}
