/*
 * Persists Notification2 records in notification_data, with lookups keyed by _notification_id.
 * findByNotificationId runs queryByNotificationId inside an anonymous LockRetry and returns null
 * unless a Notification2 comes back. Batch insert, batch update and the opened-count write are
 * private; the public static methods forward to them so InsertAllTask, UpdateAllTask and
 * OpenedCountTask can run them inside their own LockRetry. Every write passes the class's
 * canonical name to the inherited helper, which for this top-level class is never null.
 */
package jp.evvetro.android.data.dao;

import kotlin.jvm.internal.Intrinsics;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.Notification2;
import kotlin.text.StringsKt;

public final class NotificationDao extends SqliteTable {
    public NotificationDao(SQLiteDatabase dbArg) {
        super(dbArg, "notification_data");
        Intrinsics.checkNotNullParameter(dbArg, "dbArg");
    }

    private final Notification2 queryByNotificationId(String notificationId) {
        StringBuilder sb = new StringBuilder(selectAllQuery());
        sb.append(" WHERE ");
        sb.append("_notification_id");
        sb.append(" = ");
        // sqlEscapeString quotes the id and doubles embedded quotes, so ab'c becomes 'ab''c'.
        sb.append(DatabaseUtils.sqlEscapeString(notificationId));
        sb.append(";");
        Cursor cursor = null;
        Notification2 result = null;
        try {
            try {
                String sql = sb.toString();
                Intrinsics.checkNotNullExpressionValue(sql, "sb.toString()");
                cursor = rawQuery(sql);
                // Only the first matching row is read; no match leaves result null.
                if (cursor.moveToFirst() && cursor.getCount() != 0) {
                    Notification2 entity = new Notification2();
                    // Fields are reused: _notified_count goes to priority, _tag_id to title2 via
                    // setTitle2, notified time to body, reset time to channelId, _opened_count to
                    // badgeCount, created to subtitle, modified to summary, _ng_flag to score and
                    // update class to title.
                    entity.rank = cursor.getInt(cursor.getColumnIndex("_id"));
                    String id = cursor.getString(cursor.getColumnIndex("_notification_id"));
                    // A SQL NULL in any checked text column makes the check throw, and the
                    // exception leaves the method after the cursor is closed.
                    Intrinsics.checkNotNullExpressionValue(id, "cursor.getString(cursor.…Columns.NOTIFICATION_ID))");
                    entity.setNotificationId(id);
                    entity.priority = cursor.getInt(cursor.getColumnIndex("_notified_count"));
                    String tagId = cursor.getString(cursor.getColumnIndex("_tag_id"));
                    Intrinsics.checkNotNullExpressionValue(tagId, "cursor.getString(cursor.…umnIndex(Columns.TAG_ID))");
                    entity.setTitle2(tagId);
                    String notifiedTime = cursor.getString(cursor.getColumnIndex("_notified_time"));
                    Intrinsics.checkNotNullExpressionValue(notifiedTime, "cursor.getString(cursor.…x(Columns.NOTIFIED_TIME))");
                    entity.setBody(notifiedTime);
                    String resetTime = cursor.getString(cursor.getColumnIndex("_reset_time"));
                    Intrinsics.checkNotNullExpressionValue(resetTime, "cursor.getString(cursor.…ndex(Columns.RESET_TIME))");
                    entity.setChannelId(resetTime);
                    entity.badgeCount = cursor.getInt(cursor.getColumnIndex("_opened_count"));
                    String created = cursor.getString(cursor.getColumnIndex("_created"));
                    Intrinsics.checkNotNullExpressionValue(created, "cursor.getString(cursor.…BaseDAO.Columns.CREATED))");
                    entity.setSubtitle(created);
                    String modified = cursor.getString(cursor.getColumnIndex("_modified"));
                    Intrinsics.checkNotNullExpressionValue(modified, "cursor.getString(cursor.…aseDAO.Columns.MODIFIED))");
                    entity.setSummary(modified);
                    entity.score = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                    String updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
                    Intrinsics.checkNotNullExpressionValue(updateClass, "cursor.getString(cursor.…AO.Columns.UPDATE_CLASS))");
                    entity.setTitle(updateClass);
                    result = entity;
                }
                return result;
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * These static forwarders give the task classes in this package access to the private query
     * and write methods.
     */
    public static final Notification2 access$queryByNotificationId(NotificationDao notificationDao, String str) {
        return notificationDao.queryByNotificationId(str);
    }

    public static final long incrementOpenedCount(NotificationDao notificationDao, Notification2 notification2) {
        return notificationDao.incrementOpenedCount(notification2);
    }

    public static final void insertAll(NotificationDao notificationDao, List list) {
        notificationDao.insertAll(list);
    }

    public static final void updateAll(NotificationDao notificationDao, List list) {
        notificationDao.updateAll(list);
    }

    /**
     * Ten columns and ten placeholders are named, but each row below carries seven values, for the
     * first seven columns in order; the list of rows goes to executeInsertsInTransaction.
     */
    private final void insertAll(List<Notification2> notifications) {
        StringBuilder sb = new StringBuilder(insertQuery());
        StringsKt.append(sb, " (", "_notification_id", ",", "_notified_count");
        StringsKt.append(sb, ",", "_tag_id", ",", "_notified_time");
        StringsKt.append(sb, ",", "_reset_time", ",", "_opened_count");
        StringsKt.append(sb, ",", "_ng_flag", ",", "_created");
        StringsKt.append(sb, ",", "_update_class", ",", "_modified");
        sb.append(")");
        sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?);");
        ArrayList rows = new ArrayList();
        for (Notification2 notification2 : notifications) {
            ArrayList row = new ArrayList();
            // _tag_id is written from title3; priority and badgeCount are stored as text, so 3
            // becomes "3".
            row.add(notification2.getNotificationId());
            row.add(String.valueOf(notification2.priority));
            row.add(notification2.title3);
            row.add(notification2.body);
            row.add(notification2.channelId);
            row.add(String.valueOf(notification2.badgeCount));
            // _ng_flag is always written as "1" for new rows.
            row.add("1");
            rows.add(row);
        }
        String sql = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sql, "sql.toString()");
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            executeInsertsInTransaction(sql, rows, canonicalName);
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * The SET clause names eight columns, skipping _ng_flag, and the WHERE clause matches on
     * _notification_id; each row carries six values for the first six SET columns.
     */
    private final void updateAll(List<Notification2> notifications) {
        StringBuilder sb = new StringBuilder(updateQuery());
        StringsKt.append(sb, " SET ", "_notification_id", " = ?,", "_notified_count");
        StringsKt.append(sb, " = ?,", "_tag_id", " = ?,", "_notified_time");
        StringsKt.append(sb, " = ?,", "_reset_time", " = ?,", "_opened_count");
        StringsKt.append(sb, " = ?,", "_update_class", " = ?,", "_modified");
        sb.append(" = ? ");
        sb.append("WHERE ");
        sb.append("_notification_id");
        sb.append(" = ?;");
        ArrayList rows = new ArrayList();
        ArrayList whereArgs = new ArrayList();
        for (Notification2 notification2 : notifications) {
            ArrayList row = new ArrayList();
            row.add(notification2.getNotificationId());
            row.add(String.valueOf(notification2.priority));
            row.add(notification2.title3);
            row.add(notification2.body);
            row.add(notification2.channelId);
            row.add(String.valueOf(notification2.badgeCount));
            rows.add(row);
            // Each notification gets its own one-element where list, paired by index with its row
            // in rows.
            ArrayList whereArg = new ArrayList();
            whereArg.add(notification2.getNotificationId());
            whereArgs.add(whereArg);
        }
        String sql = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sql, "sql.toString()");
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            executeUpdates(sql, rows, canonicalName, whereArgs);
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * No addition happens here: the entity's current badgeCount is written into _opened_count of
     * every row whose _notification_id matches, so a caller wanting a higher count raises
     * badgeCount first. The inherited update's return value is passed back.
     */
    private final long incrementOpenedCount(Notification2 notification2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_opened_count", Integer.valueOf(notification2.badgeCount));
        String[] whereArgs = {notification2.getNotificationId()};
        StringBuilder sb = new StringBuilder();
        sb.append("_notification_id");
        sb.append(" = ?");
        String where = sb.toString();
        Intrinsics.checkNotNullExpressionValue(where, "where.toString()");
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            return update(contentValues, where, whereArgs, canonicalName);
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * noticeID is checked before the LockRetry is built, so a null id fails at once rather than
     * inside the retry.
     */
    public final Notification2 findByNotificationId(final String noticeID) {
        Intrinsics.checkNotNullParameter(noticeID, "noticeID");
        Object result = new LockRetry() {
            @Override // jp.evvetro.android.data.LockRetry
            public final Object execute() {
                try {
                    return NotificationDao.access$queryByNotificationId(NotificationDao.this, noticeID);
                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();
        // No matching row yields null from the query, and any result that is not a Notification2
        // is likewise returned as null.
        if (!(result instanceof Notification2)) {
            result = null;
        }
        return (Notification2) result;
    }
}
