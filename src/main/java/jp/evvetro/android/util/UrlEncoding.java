/*
 * Percent-encodes strings for URLs with UTF-8, optionally keeping slashes readable. A second step
 * also escapes the characters ! ' ( ) *.
 */
package jp.evvetro.android.util;

import kotlin.jvm.internal.Intrinsics;

import java.net.URLEncoder;

public final class UrlEncoding {
    public static final UrlEncoding INSTANCE;

    static {
        INSTANCE = new UrlEncoding();
    }

    private UrlEncoding() {}

    public static String encodeUrl(String url, boolean followServerSpec) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        try {
            final String ret = URLEncoder.encode(url, "UTF-8");
            Intrinsics.checkExpressionValueIsNotNull(ret, "URLEncoder.encode(url, \"UTF-8\")");
            // URLEncoder uses form encoding, where a space becomes "+". For example, "a/b c"
            // encodes to "a%2Fb+c", and with followServerSpec it becomes "a/b+c". If encoding
            // throws, the input is returned unchanged.
            return followServerSpec ? ret.replace("%2F", "/") : ret;
        } catch (final Exception e) {
            return url;
        }
    }

    /**
     * An empty input is returned as is. "%" is not escaped, so an already-encoded "%20" is left
     * alone; for example, "f(x)!" becomes "f%28x%29%21".
     */
    public static String encodeSpecialChars(String uriStr) {
        Intrinsics.checkParameterIsNotNull(uriStr, "uriStr");
        if (uriStr.length() == 0) {
            return uriStr;
        }

        String sign;
        try {
            sign = uriStr;
            sign = sign.replace("!", "%21");
            sign = sign.replace("'", "%27");
            sign = sign.replace("(", "%28");
            sign = sign.replace(")", "%29");
            sign = sign.replace("*", "%2A");
        } catch (final Exception e) {
            sign = uriStr;
        }

        return sign;
    }
}
