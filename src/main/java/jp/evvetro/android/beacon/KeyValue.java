/*
 * Plain mutable holder pairing a string key with a string value.
 */
package jp.evvetro.android.beacon;

public final class KeyValue {
    public String key;
    public String value;
}
