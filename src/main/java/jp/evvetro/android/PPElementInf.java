/*
 * A common view of a tag's parent element: an ID plus a kind string.
 */
package jp.evvetro.android;

/**
 * The element a tag hangs on: an iBeacon, a geo-area or a Wi-Fi.
 */
public interface PPElementInf {
   String getId();

   /** "beacon", "geoarea" or "wifi". */
   String getKind();
}
