package jp.evvetro.android.notification.frequency;

import java.util.Date;
import java.util.Map;

/**
 * Notice frequency limits: the app-wide settings kept by FrequencyConfigStore and the per-notice
 * "frequency" object of a notice list (NoticeListRequest).
 */
public final class ErrorFrequency {
	public int maxNoticeCountDaily;
	public int maxNoticeCount;
	public int userPushIntervalTime;
	public int pushLimit;
	public int pushIntervalTime;
	/** Quiet window "HH:mm" to "HH:mm"; "00:00" to "00:00" means none. */
	public String ngStartTime;
	public String ngEndTime;
	public Date configUpdateDay;
	public Map<String, String> resetFrequencyDate;
	public int repushUntilOpened;
}
