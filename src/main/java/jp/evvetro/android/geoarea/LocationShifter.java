package jp.evvetro.android.geoarea;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Location offset utility; shifts a location a fixed short distance along a given bearing.
 */
public final class LocationShifter {
    public static final jp.evvetro.android.geoarea.LocationShifter INSTANCE = new jp.evvetro.android.geoarea.LocationShifter();

    private LocationShifter() {
    }

    /**
     * Computes the destination point on a sphere from a start location and a bearing,
     * rounded to six decimal places.
     *
     * @param currentLocation the point of departure
     * @param bearing bearing in degrees
     * @param providerName provider name of the returned Location
     * @return the shifted Location; a coordinate that cannot be parsed back stays 0
     */
    public static Location shiftLocation(Location currentLocation, int bearing, String providerName) {
        // Moves the point by a fixed angular distance along the bearing on a sphere, then rounds
        // both coordinates to six decimal places.
        Intrinsics.checkNotNullParameter(currentLocation, "currentLocation");
        Intrinsics.checkNotNullParameter(providerName, "providerName");

        double lat = Math.toRadians(currentLocation.getLatitude());
        double lon = Math.toRadians(currentLocation.getLongitude());
        double bearingRadian = Math.toRadians(bearing);
        // angular distance of the fixed shift
        double angularDistance = 1.5695785540320357e-05;

        // Spherical destination latitude: asin(sin φ1·cos δ + cos φ1·sin δ·cos θ).
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(angularDistance) + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(bearingRadian));

        // longitude stays unchanged when the destination lies on a pole
        double lon2 = lon;
        // cos(lat2) is zero only at a pole, where longitude is undefined and the division below
        // would fail.
        if (0.0 != Math.cos(lat2)) {
            double a = Math.sin(bearingRadian) * Math.sin(angularDistance) / Math.cos(lat2);
            double sphereLon2 = Math.asin(a);
            double lon3 = (lon + sphereLon2) + Math.PI;
            // The +π before % and the −π after it wrap a longitude past 180° back into range, e.g.
            // lon3 = 2π + 0.1 gives 0.1 − π.
            lon2 = lon3 % (Math.PI * 2) - Math.PI;
        }

        // Locale.US gives '.' as the decimal separator, which Double.valueOf needs. With grouping
        // off, no ',' is inserted for large values.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        Intrinsics.checkNotNullExpressionValue(format, "format");
        format.setGroupingUsed(false);
        // Six fraction digits, e.g. 35.68123456 is formatted as "35.681235".
        format.setMaximumFractionDigits(6);
        Double valueOf = 0.0;
        Double valueOf2 = 0.0;
        // If parsing fails, the failed coordinate and any after it stay 0.0. A failed latitude
        // leaves both at 0.
        try {
            Double d = Double.valueOf(format.format(Math.toDegrees(lat2)));
            Intrinsics.checkNotNullExpressionValue(d, "java.lang.Double.valueOf…mat(Math.toDegrees(lat)))");
            valueOf = d;
            Double valueOf3 = Double.valueOf(format.format(Math.toDegrees(lon2)));
            Intrinsics.checkNotNullExpressionValue(valueOf3, "java.lang.Double.valueOf…mat(Math.toDegrees(lon)))");
            valueOf2 = valueOf3;
        } catch (NumberFormatException e) {
            // Nop
        }

        Location loc = new Location(providerName);
        loc.setLongitude(valueOf2);
        loc.setLatitude(valueOf);
        return loc;
    }
}
