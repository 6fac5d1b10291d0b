/*
 * Reads images from the shared external MediaStore by row position: it counts them, builds content
 * URIs, loads thumbnails and reads EXIF GPS coordinates. Every method runs its own unfiltered,
 * unsorted query. An index therefore means the row order the provider returns at that moment, and
 * indexes below countImages stay meaningful only while the collection is unchanged. getGpsLocation
 * turns the row's URI into a file path through getPathFromUri before it opens EXIF.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;

import app.logging.CallerPosition;

import app.billing.DebugLog;
import android.media.ExifInterface;
import app.geo.GpsConverter;
import app.logging.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class MediaImageHelper {
  public final ContentResolver resolver;
  public final Activity activity;
  public final Resources resources;

  public MediaImageHelper(Activity activity) {
    this.activity = activity;
    // The resolver and resources come from the application context. The activity itself is kept
    // only for getPathFromUri.
    this.resolver = activity.getApplicationContext().getContentResolver();
    this.resources = activity.getApplicationContext().getResources();
  }

  public int countImages() {
    Cursor cursor = this.resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    // A null cursor counts as zero images.
    if (cursor == null) {
      return 0;
    }
    int count = cursor.getCount();
    if (cursor != null) {
      cursor.close();
    }
    return count;
  }

  public PointF getGpsLocation(int index) {
    Cursor cursor = this.resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    if (cursor == null) {
      return null;
    }
    PointF point = null;
    // The result of moveToPosition is ignored. An out-of-range index makes getLong throw here,
    // outside the try below, instead of returning null.
    cursor.moveToPosition(index);
    // The cursor is closed once the row id is read, and getPathFromUri runs a second query for the
    // file path.
    long imageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    if (cursor != null) {
      cursor.close();
    }
    String path = getPathFromUri(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, imageId));
    if (path == null) {
      return null;
    }
    try {
      File file = new File(path);
      ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
      String lat = exifInterface.getAttribute("GPSLatitude");
      String lon = exifInterface.getAttribute("GPSLongitude");
      // Both the latitude and longitude tags must be present, otherwise point stays null.
      if (!(TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon))) {
        // x holds latitude and y holds longitude, narrowed to float.
        // South and west are negative.
        double latitude = GpsConverter.toDegrees(lat) * ("S".equals(exifInterface.getAttribute("GPSLatitudeRef")) ? -1 : 1);
        double longitude = GpsConverter.toDegrees(lon) * ("W".equals(exifInterface.getAttribute("GPSLongitudeRef")) ? -1 : 1);
        // Example: if toDegrees returns 35.5 and GPSLatitudeRef is "S", latitude becomes -35.5 and
        // x holds -35.5f.
        point = new PointF((float) latitude, (float) longitude);
      }
    } catch (IOException | IndexOutOfBoundsException e) {
      // An EXIF read failure is logged and the method returns null. If the exception carries no
      // message, requireNonNull throws instead.
      String message = e.getMessage();
      Objects.requireNonNull(message);
      ErrorLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
              message, DebugLog.tag);
    }
    return point;
  }

  /**
   * Returns the row's id appended to the external images URI; for example, id 42 gives
   * EXTERNAL_CONTENT_URI with "/42" appended.
   */
  public Uri getImageUri(int index) {
    Cursor cursor = this.resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    if (cursor == null) {
      return null;
    }
    cursor.moveToPosition(index);
    long imageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    if (cursor != null) {
      cursor.close();
    }
    return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, imageId);
  }

  public Drawable getThumbnail(int index) {
    Cursor cursor = this.resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    if (cursor == null) {
      return null;
    }
    cursor.moveToPosition(index);
    long imageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    // Unlike the other lookups, this one keeps the cursor open until the thumbnail has been
    // fetched.
    Bitmap bitmap = Thumbnails.getThumbnail(this.resolver, imageId, 3, null);
    BitmapDrawable drawable = new BitmapDrawable(this.resources, bitmap);
    if (cursor != null) {
      cursor.close();
    }
    return drawable;
  }

  /**
   * A file URI gives its path directly, and a content URI is queried for its _data column. Any
   * other scheme, or a null cursor, gives null.
   */
  public final String getPathFromUri(Uri uri) {
    String path = null;
    String scheme = uri.getScheme();
    if ("file".equals(scheme)) {
      return uri.getPath();
    } else if ("content".equals(scheme)) {
      Cursor cursor = this.activity.getApplicationContext().getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        path = cursor.getString(0);
        cursor.close();
      }
    }
    return path;
  }
}
