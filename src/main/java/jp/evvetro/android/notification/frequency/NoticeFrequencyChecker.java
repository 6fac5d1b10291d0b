/*
 * Decides whether a notice may be sent under the limits held in an ErrorFrequency, and resets a
 * notice's daily counters when a new day has begun. canSendNotice combines the push limit with the
 * push interval. resetIfNewDay compares the dates in resetFrequencyDate with the last reset day
 * kept in the notice's channelId. The remaining helpers test counts, intervals, quiet time and
 * config age independently, and interval values are minutes, turned into milliseconds by
 * multiplying by 60000.
 */
package jp.evvetro.android.notification.frequency;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.data.entity.Notification2;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.notification.store.NotificationStore;

public final class NoticeFrequencyChecker {

	public static final NoticeFrequencyChecker instance = new NoticeFrequencyChecker();

	private NoticeFrequencyChecker() {
	}

	public static boolean canSendNotice(ErrorFrequency frequencyConfig, Notification2 ndEntity, String pushDate) {
		Intrinsics.checkNotNullParameter(frequencyConfig, "frequencyConfig");
		Intrinsics.checkNotNullParameter(ndEntity, "ndEntity");
		Intrinsics.checkNotNullParameter(pushDate, "pushDate");
		int pushLimit = frequencyConfig.pushLimit;
		// A limit of 0 or less disables this check. With pushLimit 3, priority 3 blocks the send,
		// while priority 2 moves on to the interval check.
		if (pushLimit > 0 && pushLimit <= ndEntity.priority) {
			return false;
		}
		int pushIntervalTime = frequencyConfig.pushIntervalTime;
		if (pushIntervalTime <= 0) {
			return true;
		}
		// The long cast happens before the multiply, so large intervals do not overflow int. 30
		// minutes becomes 1,800,000 ms, and the send is allowed once the difference reaches at
		// least that.
		return ((long) Integer.valueOf(pushIntervalTime).intValue()) * 60000 <= DateUtils2.INSTANCE.getUtcMillisDiff(pushDate);
	}

	public static Notification2 resetIfNewDay(Context context, Notification2 ndEntity, ErrorFrequency noticeFrequencyConfig) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(ndEntity, "ndEntity");
		Intrinsics.checkNotNullParameter(noticeFrequencyConfig, "noticeFrequencyConfig");
		// The yyyy-MM-dd pattern parses to local midnight, so a date from today counts as earlier
		// than now for the rest of the day.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String today = simpleDateFormat.format(new Date());
		Map<String, String> noticedDates = noticeFrequencyConfig.resetFrequencyDate;
		long now = new Date().getTime();
		if (noticedDates != null) {
			for (Map.Entry<String, String> entry : noticedDates.entrySet()) {
				String value = entry.getValue();
				try {
					if (!Intrinsics.areEqual("null", value)) {
						Date noticedDate = simpleDateFormat.parse(value);
						if (noticedDate == null) {
							Intrinsics.throwNpe();
							throw null;
						}
						if (noticedDate.getTime() < now) {
							// skip dates that are not newer than the last reset
							if (!Intrinsics.areEqual(ndEntity.channelId, "")) {
								long noticedTime = noticedDate.getTime();
								Date resetDate = simpleDateFormat.parse(ndEntity.channelId);
								if (resetDate == null) {
									Intrinsics.throwNpe();
									throw null;
								}
								// channelId holds the last reset day in the same pattern. An entry
								// dated on or before it is passed over for the next entry, and a
								// ParseException from either date is reported and likewise moves
								// on.
								if (noticedTime <= resetDate.getTime()) {
									continue;
								}
							}
							// The first qualifying entry ends the loop. Counters are cleared only
							// when channelId is not already today, so a second call on the same
							// day changes nothing.
							if (!Intrinsics.areEqual(today, ndEntity.channelId)) {
								NotificationStore.resetNoticeCount(context, ndEntity.getNotificationId());
								ndEntity.priority = 0;
								ndEntity.badgeCount = 0;
								NotificationStore.setLastNoticedDateFor(context, ndEntity.getNotificationId(), null);
								Intrinsics.checkNotNullExpressionValue(today, "strToday");
								ndEntity.setChannelId(today);
							}
							return ndEntity;
						}
					}
				} catch (ParseException e) {
					EventSender.reportError(context, ExceptionWrapper.wrap(e));
				}
			}
		}
		return ndEntity;
	}

	public static boolean isCountWithinLimit(int count, int limit) {
		return count <= limit;
	}

	public static boolean isWithinInterval(int interval, String lastNoticedDateStr) {
		Intrinsics.checkNotNullParameter(lastNoticedDateStr, "lastNoticedDateStr");
		// Both ends are inclusive, so at exactly interval minutes this and canSendNotice's
		// interval check are both true.
		return DateUtils2.INSTANCE.getUtcMillisDiff(lastNoticedDateStr) <= ((long) interval) * 60000;
	}

	public static boolean isQuietTimeSet(String startTime, String endTime) {
		// Empty values, or the pair "00:00" and "00:00" that loadConfig's fallback writes, mean no
		// quiet time.
		return (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime) || (Intrinsics.areEqual(startTime, "00:00") && Intrinsics.areEqual(endTime, "00:00"))) ? false : true;
	}

	public static boolean isUpdateIntervalElapsed(ErrorFrequency frequencyConfig) {
		Intrinsics.checkNotNullParameter(frequencyConfig, "frequencyConfig");
		Date configUpdateDay = frequencyConfig.configUpdateDay;
		if (configUpdateDay == null) {
			return true;
		}
		long elapsed = DateUtils2.INSTANCE.getElapsedMillis(new Date(), configUpdateDay);
		// 3600 seconds is 3,600,000 ms, so a config becomes due again one hour after
		// configUpdateDay, and a null date is always due.
		return TimeUnit.SECONDS.toMillis(3600) <= elapsed;
	}
}
