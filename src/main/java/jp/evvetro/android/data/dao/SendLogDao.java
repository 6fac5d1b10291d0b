/*
 * Stores send log messages in the send_log_data SQLite table and reads them back as Message
 * objects. insert writes the body, the text from getText() and the retry count. Each finder builds
 * an SQL string, runs it through the superclass rawQuery, copies every cursor row into a new
 * Message and closes the cursor in a finally block. findById and findBySendLogType return null
 * when nothing matches, while findAll returns an empty list.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.evvetro.android.data.entity.Message;

import java.util.ArrayList;
import java.util.List;

public final class SendLogDao extends SqliteTable {

  public SendLogDao(@NonNull SQLiteDatabase db) {
    super(db, "send_log_data");
  }

  /**
   * Inserts a send log.
   *
   * @param sldEntity the send log to store
   */
  public final long insert(@NonNull Message sldEntity){
    ContentValues values = new ContentValues();
    values.put("_send_log", sldEntity.body);
    // The value from getText() becomes the log type column, which findBySendLogType matches
    // against and the finders restore with setText.
    values.put("_send_log_type", sldEntity.getText());
    values.put("_send_log_fault_count", sldEntity.retryCount);
    // The canonical name is passed with the values to the superclass insert; a named top-level
    // class always has one, so the throw does not fire here.
    String canonicalName = SendLogDao.class.getCanonicalName();
    if (canonicalName == null) throw new NullPointerException();

    return insert(values, canonicalName);
  }

  /**
   * Finds the send log with the given id.
   *
   * @param rank row id
   * @return the send log, or null if there is none
   */
  @Nullable
  public final Message findById(long rank){
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("_id");
    sb.append(",");
    sb.append("_send_log");
    sb.append(",");
    sb.append("_send_log_type");
    sb.append(" FROM ");
    sb.append(tableName);
    sb.append(" WHERE ");
    sb.append("_id");
    sb.append("=");
    // Because rank is a long, appending it directly yields a plain numeric literal, for example
    // _id=42, with no quoting needed.
    sb.append(rank);
    sb.append(";");

    String sql = sb.toString();
    Cursor c = null;
    Message message = null;
    try {
      c = this.rawQuery(sql);
      // An empty result leaves moveToFirst false, so null is returned before any Message is built.
      if (!c.moveToFirst()) {
        return null;
      }

      int count = c.getCount();
      if (count == 0) {
        return message;

      } else {
        message = new Message();
        // Only id, body and type are selected, so retryCount is not loaded by this method.
        message.rank = c.getInt(c.getColumnIndex("_id"));
        message.body = c.getString(c.getColumnIndex("_send_log"));
        message.setText(c.getString(c.getColumnIndex("_send_log_type")));
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return message;
  }

  /**
   * Finds the send logs of a type; an empty type selects all of them.
   *
   * @param sendLogType send log type
   * @return the send logs, or null if there are none
   */
  @Nullable
  public final List<Message> findBySendLogType(@NonNull String sendLogType){
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("_id");
    sb.append(",");
    sb.append("_send_log");
    sb.append(",");
    sb.append("_send_log_type");
    sb.append(" FROM ");
    sb.append(this.tableName);

    // isEmpty is true for both null and "", and then no WHERE clause is added, so every row is
    // returned.
    if (!TextUtils.isEmpty(sendLogType)) {
      sb.append(" WHERE ");
      sb.append("_send_log_type");
      sb.append("=");
      // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a
      // type of it's becomes 'it''s'.
      String tableId = DatabaseUtils.sqlEscapeString(sendLogType);
      sb.append(tableId);
    }
    sb.append(";");

    String sql= sb.toString();
    Cursor c = null;
    List<Message> results = null;
    try {
      c = this.rawQuery(sql);
      // When no row matches, the result is null rather than an empty list.
      if (!c.moveToFirst()) {
        return null;
      }

      int count = c.getCount();
      if (count == 0) {
        return null;
      }

      results = new ArrayList<>();
      // The cursor already sits on the first row; each pass reads one row and then advances, so
      // count passes cover every row.
      for (int i = 0; i < count; i++) {
        Message message = new Message();
        message.rank = c.getInt(c.getColumnIndex("_id"));
        message.body = c.getString(c.getColumnIndex("_send_log"));
        message.setText(c.getString(c.getColumnIndex("_send_log_type")));
        results.add(message);
        c.moveToNext();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return results;
  }

  /**
   * Loads all send logs, including their fault counts.
   *
   * @return the send logs; empty when the cursor has no first row
   */
  @Nullable
  public final ArrayList<Message> findAll() {
    String sql = selectAllQuery() + ";";
    Cursor c = null;
    ArrayList<Message> messages = new ArrayList<>();
    Message message;
    try {
      c = this.rawQuery(sql);
      // Unlike findBySendLogType, an empty table gives an empty list here.
      if (!c.moveToFirst()) {
        return messages;
      }
      int count = c.getCount();
      if (count == 0) {
        return null;
      }

      for (int i = 0; i < count; i++) {
        message = new Message();
        message.rank = c.getInt(c.getColumnIndex("_id"));
        message.body = c.getString(c.getColumnIndex("_send_log"));
        message.setText(c.getString(c.getColumnIndex("_send_log_type")));
        // This is the only method that reads the fault count column back into a Message.
        message.retryCount = c.getInt(c.getColumnIndex("_send_log_fault_count"));
        messages.add(message);
        c.moveToNext();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return messages;
  }
}
