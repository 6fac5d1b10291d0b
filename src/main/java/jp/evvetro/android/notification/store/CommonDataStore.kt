/*
 * Persists SDK-wide settings through PrefsHelper. Most entries go in one preference file, and the
 * UUID goes in a separate file named tccm.cfg. Each getter reads the key its matching setter
 * writes. setCommonData and getCommonData accept arbitrary keys in the same file, so a caller key
 * equal to one of the fixed keys here shares that entry. The UUID is stored with its first hex
 * digit shifted, so only setUuid and getUuid should read or write it.
 */
package jp.evvetro.android.notification.store

import android.content.Context
import android.text.TextUtils

object CommonDataStore {

	private const val PREF_NAME = "pp_common_data"

	fun setBackgroundPermissionManifestExistFlag(context: Context, isExist: Boolean) {
		PrefsHelper.setPrefBoolean(
			context,
			PREF_NAME,
			"background_permission_manifest_exist_flag",
			isExist
		)
	}

	fun isBackgroundPermissionManifestExist(context: Context): Boolean {
		return PrefsHelper.getPrefBoolean(context, PREF_NAME, "background_permission_manifest_exist_flag")
	}

	fun setTargetSdkVersion(context: Context, version: Int) {
		PrefsHelper.setPrefInt(context, PREF_NAME, "app_target_sdk_version", version)
	}

	fun getTargetSdkVersion(context: Context): Int {
		// Returns 0 when no target SDK version has been stored.
		return PrefsHelper.getPrefIntOrDefault(context, PREF_NAME, "app_target_sdk_version", 0)
	}

	fun setSdkVersion(context: Context, sdkVersion: String) {
		PrefsHelper.setPrefString(context, PREF_NAME, "jp.evvetro.ppsdkversion", sdkVersion)
	}

	fun getSdkVersion(context: Context): String? {
		return PrefsHelper.getPrefString(context, PREF_NAME, "jp.evvetro.ppsdkversion")
	}

	@JvmStatic
	fun setCommonData(context: Context, key: String, data: String?) {
		PrefsHelper.setPrefString(context, PREF_NAME, key, data)
	}

	fun getCommonData(context: Context, key: String): String? {
		return PrefsHelper.getPrefString(context, PREF_NAME, key)
	}

	@JvmStatic
	fun setRequestUserInput(context: Context, requestUserInput: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, "request_user_input", requestUserInput)
	}

	@JvmStatic
	fun setFcmRegistrationId(context: Context, fcmRegistrationId: String?) {
		PrefsHelper.setPrefString(context, PREF_NAME, "fcm_registration_id", fcmRegistrationId)
	}

	fun getFcmRegistrationId(context: Context): String? {
		return PrefsHelper.getPrefString(context, PREF_NAME, "fcm_registration_id")
	}

	fun setUuid(context: Context, ppuuid: String) {
		// Stores the encoded form, and if encodeUuid fails on an empty or non-hex value, null is
		// what gets passed to setPrefString.
		PrefsHelper.setPrefString(context, "tccm.cfg", "uuid", encodeUuid(ppuuid))
	}

	fun getUuid(context: Context): String? {
		var uuid = PrefsHelper.getPrefString(context, "tccm.cfg", "uuid")
		// A missing or empty value is returned without decoding, and a stored value whose first
		// character is not hex decodes to null.
		if (!TextUtils.isEmpty(uuid)) {
			uuid = decodeUuid(uuid!!)
		}
		return uuid
	}

	// Shifts the first hex digit up by 7 (mod 16) before storing
	private fun encodeUuid(uuid: String): String? {
		var ret: String? = null
		try {
			// Example: first digit a is 10, plus 7 gives 17, and masking with 0xF gives 1, so
			// "a1b2" becomes "11b2"; an empty string or non-hex first character is caught and null
			// is returned.
			ret = Integer.toHexString((Integer.parseInt(uuid.substring(0, 1), 16) + 0x7) and 0xF)
			ret += uuid.substring(1)
		} catch (e: NumberFormatException) {
		} catch (e: IndexOutOfBoundsException) {
		}
		return ret
	}

	// Reverses encodeUuid by shifting the first hex digit down by 7 (mod 16)
	private fun decodeUuid(uuid: String): String? {
		var ret: String? = null
		try {
			// Example: first digit 1 minus 7 is -6, and masking with 0xF gives 10, printed as "a",
			// so "11b2" returns to "a1b2"; the mask keeps negative results within 0 to f.
			ret = Integer.toHexString((Integer.parseInt(uuid.substring(0, 1), 16) - 0x7) and 0xF)
			ret += uuid.substring(1)
		} catch (e: NumberFormatException) {
		} catch (e: IndexOutOfBoundsException) {
		}
		return ret
	}
}
