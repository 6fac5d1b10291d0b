/*
 * Reads and writes the notice frequency settings kept in the properties file
 * pp_app_frequency_config.xml under /ppsdk2/frequency, converting between that file and an
 * ErrorFrequency object. loadConfig falls back to a zeroed object when the file is absent or any
 * of its seven keys is missing. Otherwise it parses each numeric key on its own, so one bad value
 * leaves only that field at its default. saveConfig writes all seven keys and formats the date
 * with the same pattern string that loadConfig passes to parseDate.
 */
package jp.evvetro.android.notification.frequency;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.Properties;

import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.PropertiesFiles;
import kotlin.jvm.internal.Intrinsics;

public final class FrequencyConfigStore {

	public static final FrequencyConfigStore instance = new FrequencyConfigStore();

	private FrequencyConfigStore() {
	}

	public static ErrorFrequency loadConfig(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		Properties properties = PropertiesFiles.INSTANCE.loadProperties("pp_app_frequency_config.xml", "/ppsdk2/frequency", context);
		// The fallback needs all seven keys to be present. Both quiet times are set to "00:00",
		// which NoticeFrequencyChecker.isQuietTimeSet treats as no quiet period, and
		// configUpdateDay is not assigned here.
		if (properties == null || !(PropertiesFiles.hasKey(properties, "max_notice_count_daily") && PropertiesFiles.hasKey(properties, "ng_start_time") && PropertiesFiles.hasKey(properties, "ng_end_time") && PropertiesFiles.hasKey(properties, "user_push_interval_time") && PropertiesFiles.hasKey(properties, "push_interval_time") && PropertiesFiles.hasKey(properties, "push_limit") && PropertiesFiles.hasKey(properties, "config_update_day"))) {
			ErrorFrequency errorFrequency = new ErrorFrequency();
			errorFrequency.maxNoticeCountDaily = 0;
			errorFrequency.userPushIntervalTime = 0;
			errorFrequency.ngStartTime = "00:00";
			errorFrequency.ngEndTime = "00:00";
			errorFrequency.pushLimit = 0;
			errorFrequency.pushIntervalTime = 0;
			return errorFrequency;
		}
		// Defaults differ by path: when the file is complete but this value is empty or not an
		// integer, the daily maximum stays 1, while the missing-key fallback uses 0. For example
		// "abc" makes Integer.valueOf throw NumberFormatException, which is caught, leaving 1.
		int maxNoticeCountDaily = 1;
		try {
			String maxNoticeCountDailyStr = PropertiesFiles.getValue(properties, "max_notice_count_daily");
			if (!TextUtils.isEmpty(maxNoticeCountDailyStr)) {
				if (maxNoticeCountDailyStr == null) {
					Intrinsics.throwNpe();
					throw null;
				}
				Intrinsics.checkNotNullExpressionValue(Integer.valueOf(maxNoticeCountDailyStr), "Integer.valueOf(maxNoticeCountDaily!!)");
				maxNoticeCountDaily = Integer.valueOf(maxNoticeCountDailyStr).intValue();
			}
		} catch (Exception e) {
			// invalid value: keep the default
		}
		int userPushIntervalTime = 0;
		try {
			String userIntervalStr = PropertiesFiles.getValue(properties, "user_push_interval_time");
			if (!TextUtils.isEmpty(userIntervalStr)) {
				if (userIntervalStr == null) {
					Intrinsics.throwNpe();
					throw null;
				}
				Intrinsics.checkNotNullExpressionValue(Integer.valueOf(userIntervalStr), "Integer.valueOf(userIntervalStr!!)");
				userPushIntervalTime = Integer.valueOf(userIntervalStr).intValue();
			}
		} catch (Exception e) {
			// invalid value: keep the default
		}
		// NoticeFrequencyChecker.canSendNotice multiplies this by 60000, so "15" means 15 minutes.
		// An empty or non-integer value leaves 0, which that check reads as no interval.
		int pushIntervalTime = 0;
		try {
			String pushIntervalStr = PropertiesFiles.getValue(properties, "push_interval_time");
			if (!TextUtils.isEmpty(pushIntervalStr)) {
				if (pushIntervalStr == null) {
					Intrinsics.throwNpe();
					throw null;
				}
				Intrinsics.checkNotNullExpressionValue(Integer.valueOf(pushIntervalStr), "Integer.valueOf(pushIntervalStr!!)");
				pushIntervalTime = Integer.valueOf(pushIntervalStr).intValue();
			}
		} catch (Exception e) {
			// invalid value: keep the default
		}
		// pushLimit stays 0 when empty or unparseable, and canSendNotice only applies a limit
		// greater than 0.
		int pushLimit = 0;
		try {
			String pushLimitStr = PropertiesFiles.getValue(properties, "push_limit");
			if (!TextUtils.isEmpty(pushLimitStr)) {
				if (pushLimitStr == null) {
					Intrinsics.throwNpe();
					throw null;
				}
				Intrinsics.checkNotNullExpressionValue(Integer.valueOf(pushLimitStr), "Integer.valueOf(pushLimitStr!!)");
				pushLimit = Integer.valueOf(pushLimitStr).intValue();
			}
		} catch (NumberFormatException e) {
			// invalid value: keep the default
		}
		String ngStartTime = PropertiesFiles.getValue(properties, "ng_start_time");
		String ngEndTime = PropertiesFiles.getValue(properties, "ng_end_time");
		String configUpdateDayStr = PropertiesFiles.getValue(properties, "config_update_day");
		// If parseDate throws, the exception is swallowed and configUpdateDay stays null, which
		// isUpdateIntervalElapsed treats as an update being due.
		Date date = null;
		try {
			date = DateUtils2.parseDate(configUpdateDayStr, "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getMessage();
		}
		ErrorFrequency errorFrequency2 = new ErrorFrequency();
		errorFrequency2.maxNoticeCountDaily = maxNoticeCountDaily;
		errorFrequency2.userPushIntervalTime = userPushIntervalTime;
		errorFrequency2.ngStartTime = ngStartTime;
		errorFrequency2.ngEndTime = ngEndTime;
		errorFrequency2.pushIntervalTime = pushIntervalTime;
		errorFrequency2.pushLimit = pushLimit;
		errorFrequency2.configUpdateDay = date;
		return errorFrequency2;
	}

	public static void saveConfig(ErrorFrequency frequencyConfig, Context context) {
		Intrinsics.checkNotNullParameter(frequencyConfig, "frequencyConfig");
		Intrinsics.checkNotNullParameter(context, "context");
		Properties properties = new Properties();
		properties.setProperty("max_notice_count_daily", String.valueOf(frequencyConfig.maxNoticeCountDaily));
		properties.setProperty("user_push_interval_time", String.valueOf(frequencyConfig.userPushIntervalTime));
		// Properties.setProperty rejects a null value with a NullPointerException, so both quiet
		// times must be set before saving.
		properties.setProperty("ng_start_time", frequencyConfig.ngStartTime);
		properties.setProperty("ng_end_time", frequencyConfig.ngEndTime);
		properties.setProperty("push_interval_time", String.valueOf(frequencyConfig.pushIntervalTime));
		properties.setProperty("push_limit", String.valueOf(frequencyConfig.pushLimit));
		// This pattern string must stay identical to the one in loadConfig, or saved dates will
		// not parse back into configUpdateDay.
		properties.setProperty("config_update_day", DateUtils2.formatDate(frequencyConfig.configUpdateDay, "yyyy/MM/dd HH:mm:ss.SSS"));
		properties.toString();
		PropertiesFiles.INSTANCE.saveProperties(properties, "pp_app_frequency_config.xml", "/ppsdk2/frequency", context);
	}
}
