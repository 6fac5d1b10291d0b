/*
 * Plain holder pairing a list of NotificationData with a hasMore flag.
 */
package jp.evvetro.android.notification;

import java.util.ArrayList;

final public class NotificationList {
    public boolean hasMore;
    public ArrayList<NotificationData> items;
}
