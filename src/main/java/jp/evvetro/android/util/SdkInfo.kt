package jp.evvetro.android.util

/**
 * SDK自身の情報(バージョン名・プラットフォーム名)。
 */
object SdkInfo {
    @JvmStatic
    fun getSdkVersionName(): String {
        return "1.27.00"
    }

    @JvmStatic
    fun getPlatformName(): String {
        return "android"
    }
}
