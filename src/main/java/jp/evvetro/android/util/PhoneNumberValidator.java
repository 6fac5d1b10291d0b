/*
 * Accepts a phone number only when it is non-null, non-empty, at most 11 characters long and made
 * only of digits. For example, "09012345678" passes, while "090-1234-5678" fails on both length
 * and hyphens.
 */
package jp.evvetro.android.util;

import android.text.TextUtils;

public final class PhoneNumberValidator {
    public static final PhoneNumberValidator INSTANCE;

    static {
        INSTANCE = new PhoneNumberValidator();
    }

    private PhoneNumberValidator() {}

    public static boolean isValidPhoneNumber(String str) {
        boolean isValid = false;

        if (str != null && !(str.length() == 0)) {
            // 有効な電話番号の桁数は11桁以内です
            final int MAX_PHONE_DIGIT_LENGTH = 11;
            if (str.length() > MAX_PHONE_DIGIT_LENGTH) {
                return isValid;
            }

            isValid = TextUtils.isDigitsOnly(str);
        }
        return isValid;
    }
}
