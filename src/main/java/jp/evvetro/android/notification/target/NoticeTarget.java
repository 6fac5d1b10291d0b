/*
 * Holds a title and an array of ids, with no behaviour.
 */
package jp.evvetro.android.notification.target;

public final class NoticeTarget {

	public String[] ids;

	public String title;
}
