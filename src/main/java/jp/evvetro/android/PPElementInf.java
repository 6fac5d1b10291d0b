package jp.evvetro.android;

/**
 * The element a tag belongs to; its kind is "beacon", "geoarea" or "wifi".
 */
public interface PPElementInf {
    String getId();

    String getKind();
}
