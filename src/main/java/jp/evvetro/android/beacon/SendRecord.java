/*
 * Holds a code, text and timestamp as plain mutable public fields.
 */
package jp.evvetro.android.beacon;

public final class SendRecord {
    public int code;
    public String text;
    public long timestamp;
}
