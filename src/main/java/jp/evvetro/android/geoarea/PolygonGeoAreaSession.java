/*
 * A GeoAreaSession that also carries a Route entity for its area.
 */
package jp.evvetro.android.geoarea;

public final class PolygonGeoAreaSession extends jp.evvetro.android.geoarea.GeoAreaSession {
    public jp.evvetro.android.data.entity.Route geoAreaEntity;
}
