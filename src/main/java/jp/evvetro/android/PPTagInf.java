package jp.evvetro.android;

/**
 * A tag that notices are requested for ("beacon_tag_id", "wifi_tag_id" or "geoarea_tag_id").
 */
public interface PPTagInf {
    String getTargetTagDir();

    String getTagId();

    String getEvent();

    PPElementInf getElement();
}
