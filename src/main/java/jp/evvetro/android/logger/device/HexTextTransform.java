/*
 * Rewrites a hex string by replacing only its first digit with that digit minus 7, wrapped into
 * the 0-f range.
 */
package jp.evvetro.android.logger.device;

import kotlin.jvm.internal.Intrinsics;

public final class HexTextTransform {
    public static final HexTextTransform INSTANCE = new HexTextTransform();

    private HexTextTransform() { }

    // Shifts the leading hex digit down by 7 (wrapping within 0-f) and keeps the rest unchanged.
    public static String rotateLeadingHexDigit(String hex) {
        Intrinsics.checkNotNullParameter(hex, "str");
        // An empty string throws here, and a non-hex first character makes parseInt throw.
        String head = hex.substring(0, 1);
        Intrinsics.checkNotNullExpressionValue(head, "(this as java.lang.Strin…ing(startIndex, endIndex)");
        // Masking with 0xf wraps negatives: "2f" gives 2-7=-5 and -5 & 0xf = 11, so "bf"; "a3"
        // gives 3, so "33".
        String rotated = Integer.toHexString((Integer.parseInt(head, 16) - 7) & 0xf);
        String tail = hex.substring(1);
        Intrinsics.checkNotNullExpressionValue(tail, "(this as java.lang.String).substring(startIndex)");
        return rotated + tail;
    }
}
