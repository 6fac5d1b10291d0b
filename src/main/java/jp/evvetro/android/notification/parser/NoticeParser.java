/*
 * Copies the notice id, title, message and url from a message map into NotificationData, but only
 * when the id key is present. Otherwise, or on any exception, it returns the unfilled object.
 */
package jp.evvetro.android.notification.parser;

import java.util.Map;

import jp.evvetro.android.notification.NotificationData;

public final class NoticeParser {

	public static NotificationData parse(Map<String, String> map) {
		NotificationData notificationData = new NotificationData();
		try {
			String noticeId = map.get("pp2_asns_notice_id");
			if (noticeId != null) {
				notificationData.setTag(noticeId);
				notificationData.title = map.get("title");
				notificationData.message = map.get("message");
				notificationData.imageUrl = map.get("url");
			} else {
				throw new IllegalStateException("".toString());
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return notificationData;
	}
}
