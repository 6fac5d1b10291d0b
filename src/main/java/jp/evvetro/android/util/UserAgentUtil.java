/*
 * Adds the runtime's http.agent system property to outgoing requests as the User-Agent header.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Request;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;

/**
 * クラス名：UserAgent取得クラス
 */
public final class UserAgentUtil {

    public static final UserAgentUtil instance = new UserAgentUtil();

    /**
     * Singleton
     */
    private UserAgentUtil() {
    }


    /**
     * RequestBuilderにUserAgent情報を付加する
     * @param context
     */
    public static void addUserAgent(Context context, Request.Builder requestBuilder) {
        try {
            String userAgent = System.getProperty("http.agent");
            // A null or empty property adds no header at all.
            if (!TextUtils.isEmpty(userAgent)) {
                requestBuilder.addHeader("User-Agent", userAgent);
            }
        } catch (Exception ex) {
            ex.getMessage();
            // Failures are reported through EventSender and not rethrown, so building the request
            // continues without the header.
            EventSender.reportError(context, ExceptionWrapper.wrap(ex));
        }
    }
}
