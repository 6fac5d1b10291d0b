/*
 * Static facade for app-level SDK settings: notification channel, icons, custom ID, app value,
 * user segment data and flags. Reads go to ProfilePrefs or UserSegments and writes go to
 * SettingsUpdater, each taking the caller's Context. Most calls catch every Exception and drop it,
 * so a failing read returns null (or an empty map) and a failing write does nothing visible.
 */
package jp.evvetro.android;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.control.SettingsUpdater;
import jp.evvetro.android.notification.store.ProfilePrefs;
import jp.evvetro.android.notification.store.UserSegments;

public final class PPSettingsManager {
   /**
    * Shared instance. Every method is static, so callers do not need it.
    */
   public static final PPSettingsManager INSTANCE = new PPSettingsManager();

   private PPSettingsManager() {
   }

   public static final String getNotificationChannelId() {
      // Constant channel ID. Unlike the channel name, it is not read from stored preferences.
      return "jp.evvetro.android.NotificationChannelId";
   }

   /**
    * Returns null both when no name is stored and when the read throws. Callers cannot tell the
    * two cases apart.
    */
   public static final String getNotificationChannelName(Context context) {
      String channelName = null;

      try {
         channelName = ProfilePrefs.getNotificationChannelName(context);
      } catch (Exception e) {
         e.getMessage();
      }

      return channelName;
   }

   public static final void setNotificationChannelName(Context context, String name) {
      try {
         SettingsUpdater.setNotificationChannelName(context, name);
      } catch (Exception e) {
         e.getMessage();
      }
   }

   public static final void setNotificationLargeIcon(Context context, int icon) {
      try {
         SettingsUpdater.setNotificationLargeIcon(context, icon);
      } catch (Exception e) {
         e.getMessage();
      }
   }

   public static final void setNotificationSmallIcon(Context context, int icon) {
      try {
         SettingsUpdater.setNotificationSmallIcon(context, icon);
      } catch (Exception e) {
         e.getMessage();
      }
   }

   public static final String getCustomId(Context context) {
      String customId = null;

      try {
         customId = ProfilePrefs.getCustomId(context);
      } catch (Exception e) {
         e.getMessage();
      }

      return customId;
   }

   /**
    * Not wrapped in try/catch, so exceptions from SettingsUpdater reach the caller. The same holds
    * for setAppValue and setUserDataWithKey.
    */
   public static final void setCustomId(Context context, String customId) {
      SettingsUpdater.setCustomId(context, customId);
   }

   public static final String getAppValue(Context context) {
      String appValue = null;

      try {
         appValue = ProfilePrefs.getAppValue(context);
      } catch (Exception e) {
         e.getMessage();
      }

      return appValue;
   }

   public static final void setAppValue(Context context, String appValue) {
      SettingsUpdater.setAppValue(context, appValue);
   }

   /**
    * A failed read yields a new empty map rather than null, so callers can iterate the result
    * without a null check.
    */
   public static final HashMap<String, String> getUserDataHash(Context context) {
      try {
         HashMap<String, String> segments = UserSegments.getSegments(context);
         return segments;
      } catch (Exception e) {
         e.getMessage();
         return new HashMap<>();
      }
   }

   /**
    * Returns null both for a missing key and for a failed read.
    */
   public static final String getUserDataWithKey(Context context, String key) {
      String value = null;

      try {
         value = UserSegments.getSegment(context, key);
      } catch (Exception e) {
         e.getMessage();
      }

      return value;
   }

   public static final void setUserDataWithKey(Context context, String key, String value) {
      SettingsUpdater.setUserSegment(context, key, value);
   }

   /**
    * Errors during clearing are swallowed, so the caller is not told when segments could not be
    * removed.
    */
   public static final void clearUserData(Context context) {
      try {
         SettingsUpdater.clearUserSegments(context);
      } catch (Exception e) {
         e.getMessage();
      }
   }

   public static final void setIsActiveNotification(Context context, boolean active) {
      try {
         SettingsUpdater.setActiveNotification(context, active);
      } catch (Exception e) {
         e.getMessage();
      }
   }

   public static final void setOpenLocationPermissionSetting(Context context, boolean enable) {
      try {
         SettingsUpdater.setOpenLocationPermissionSetting(context, enable);
      } catch (Exception e) {
         e.getMessage();
      }
   }
}
