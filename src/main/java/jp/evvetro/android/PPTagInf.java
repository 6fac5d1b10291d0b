/*
 * A common view of a tag. It gives the tag's ID, the directory name that marks its kind, its
 * optional event and its parent element.
 */
package jp.evvetro.android;

/**
 * A tag that notices are requested for (iBeacon, Wi-Fi or geo-area tag).
 */
public interface PPTagInf {
   /** "beacon_tag_id", "wifi_tag_id" or "geoarea_tag_id". */
   String getTargetTagDir();

   String getTagId();

   /** Null where the tag carries no event. */
   String getEvent();

   /** The element the tag hangs on, or null while no parent is set. */
   PPElementInf getElement();
}
