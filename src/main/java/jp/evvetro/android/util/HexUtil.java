/*
 * Turns byte arrays into lowercase hex text with two digits per byte.
 */
package jp.evvetro.android.util;

import java.util.Locale;

public final class HexUtil {

    public static final HexUtil instance = new HexUtil();

    private HexUtil() {
    }

    /**
     * バイト配列を文字列に変換するメソッド
     * @param bytes byte配列
     * @return 16進数の文字列
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Negative bytes sign-extend to eight digits, so -1 gives "ffffffff" and substring(6)
            // keeps "ff". Values 0 to 15 give one digit and get a leading zero, so 10 becomes
            // "0a".
            String stringHexByte = Integer.toHexString(b);
            if (stringHexByte.length() == 1) {
                sb.append("0");
            } else if (stringHexByte.length() == 8) {
                stringHexByte = stringHexByte.substring(6);
            }
            sb.append(stringHexByte);
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }
}
