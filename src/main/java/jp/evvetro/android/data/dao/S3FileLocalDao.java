package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.evvetro.android.data.entity.Badge;
import jp.evvetro.android.data.entity.Banner;

/**
 * Keeps one record per file type in the s3_file_local table. Writes take their values from Banner
 * fields and reads return them in Badge fields.
 */
public final class S3FileLocalDao extends SqliteTable {

  public S3FileLocalDao(@NonNull SQLiteDatabase dbArg) {
    super(dbArg, "s3_file_local");
  }

  /**
   * Inserts the S3 key and last-modified value of the given entity for a file type.
   *
   * @param fileType file type
   * @param entity source of the S3 key and last-modified value
   */
  public final long insertFile(@NonNull String fileType, @NonNull Banner entity) {
    ContentValues values = new ContentValues();
    values.put("_file_type", fileType);
    // The S3 key comes from imageUrl and the last-modified value from linkUrl. findByFileType
    // returns them in label and iconUrl.
    values.put("_s3_key", entity.imageUrl);
    values.put("_file_last_modified", entity.linkUrl);
    // getCanonicalName can return null, so the check lets insert always receive a non-null name.
    String canonicalName = S3FileLocalDao.class.getCanonicalName();
    if (canonicalName == null) throw new NullPointerException();

    return insert(values, canonicalName);
  }

  /**
   * Updates the S3 key and last-modified value of the row with the given id.
   *
   * @param localId row id
   * @param entity source of the S3 key and last-modified value
   */
  public final void updateFile(int localId, @NonNull Banner entity) {

    ContentValues values = new ContentValues();
    values.put("_s3_key", entity.imageUrl);
    values.put("_file_last_modified", entity.linkUrl);

    String[] whereArgs = {String.valueOf(localId)};
    String canonicalName = S3FileLocalDao.class.getCanonicalName();
    if (canonicalName == null) throw new NullPointerException();

    update(values, "_id = ?", whereArgs, canonicalName);
  }

  /**
   * Finds the row stored for a file type.
   *
   * @param fileType file type
   * @return the stored row, or null if there is none
   */
  @Nullable
  public final Badge findByFileType(@NonNull String fileType) {
    Cursor cursor = null;
    Badge badge = null;
    StringBuilder sb = new StringBuilder();
    sb.append(selectAllQuery());
    sb.append(" WHERE ");
    sb.append("_file_type");
    sb.append(" = ");
    // The escape quotes the value and doubles any embedded quote, so a'b becomes 'a''b' and stays
    // one literal.
    sb.append(DatabaseUtils.sqlEscapeString(fileType));
    sb.append(";");

    try {
      cursor = this.rawQuery(sb.toString());
      if (cursor.getCount() == 0) {
        return null;
      }
      // If several rows share the type, only the first one is returned.
      if (cursor.moveToFirst()) {
        badge = new Badge();
        badge.rank = cursor.getInt(cursor.getColumnIndex("_id"));
        badge.colorHex = cursor.getString(cursor.getColumnIndex("_file_type"));
        badge.label = cursor.getString(cursor.getColumnIndex("_s3_key"));
        badge.iconUrl = cursor.getString(cursor.getColumnIndex("_file_last_modified"));
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // The cursor is closed on every path, including the early null return.
      if (cursor != null) {
        cursor.close();
      }
    }
    return badge;
  }

  /**
   * Deletes the rows stored for a file type.
   *
   * @param fileType file type
   */
  public final void deleteByFileType(@NonNull String fileType) {
    StringBuilder sb = new StringBuilder();
    sb.append("_file_type");
    sb.append(" = ");
    // Every row with this file type is removed, not only the first.
    sb.append(DatabaseUtils.sqlEscapeString(fileType));
    try {
      delete(sb.toString());
    } catch (Exception e) {
      throw e;
    }
  }
}
