/*
 * Plain mutable holder pairing a key and value with a list of Route entries.
 */
package jp.evvetro.android.model;

import java.util.List;

import jp.evvetro.android.data.entity.Route;

public final class Payload {
    public String key;
    public String value;
    public List<Route> entries;
}
