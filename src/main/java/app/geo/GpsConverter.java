/*
 * Pure arithmetic with no state: toDegrees sums the rational parts of an EXIF coordinate, each one
 * divided by a growing power of 60.
 */
package app.geo;

/** Converts EXIF GPS coordinates. */
public final class GpsConverter {
    private GpsConverter() {
    }

    /** "degrees/1,minutes/1,seconds/100" (three rationals) to decimal degrees, e.g. "35/1,30/1,0/1" gives 35.5. */
    public static double toDegrees(String dmsRational) {
        String[] parts = dmsRational.split(",", 3);
        double degrees = 0;
        double unit = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/", 2);
            double value = Double.parseDouble(fraction[0]);
            if (fraction.length > 1) {
                value /= Double.parseDouble(fraction[1]);
            }
            // The units run 1, 60, 3600: "51/1,30/1,3600/100" gives 51 + 30/60 + 36/3600 = 51.51.
            // A part without "/" counts as a whole number.
            degrees += value / unit;
            unit *= 60;
        }
        return degrees;
    }
}
