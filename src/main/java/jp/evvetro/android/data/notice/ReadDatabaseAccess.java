/*
 * Opens the database through GeoAreaDatabase.factory and wraps its readable handle in one of three
 * DAO types. Each getter obtains the helper through getReadHelper, returns null when that fails,
 * and otherwise builds a new DAO on getReadableDatabase. The class keeps no state and every method
 * is static, so no call order is needed.
 */
package jp.evvetro.android.data.notice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.data.dao.GeoAreaDao;
import jp.evvetro.android.data.dao.GeoAreaLocationDao;
import jp.evvetro.android.data.dao.GeoAreaTagDao;
import jp.evvetro.android.data.provider.GeoAreaDatabase;
import kotlin.jvm.internal.Intrinsics;

/**
 * Creates DAOs on a readable database.
 */
public final class ReadDatabaseAccess {

        /**
         * Holds no state; every method is static.
         */
        public static final ReadDatabaseAccess INSTANCE = new ReadDatabaseAccess();

        private ReadDatabaseAccess() {
        }

        /**
         * Returns the database helper, or null when it cannot be created.
         */
        public static SQLiteOpenHelper getReadHelper(Context context) {
                // Any exception from opening is caught and turned into null, so callers only see a
                // failure as a null return.
                try {
                        return GeoAreaDatabase.factory.open(context);
                } catch (Exception e) {
                        e.getMessage();
                        return null;
                }
        }

        /**
         * Builds a new GeoAreaDao on every call, or returns null when the helper cannot be opened.
         */
        public static GeoAreaDao getRouteStore(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                SQLiteOpenHelper dh = getReadHelper(context);
                // A null helper passes through as a null DAO, so every caller must check the
                // result.
                if (dh == null) return null;
                // getReadableDatabase can still throw when the database cannot be opened; that
                // exception is not caught here.
                final SQLiteDatabase db = dh.getReadableDatabase();
                // Throws if the platform call returned null, before any DAO is built.
                Intrinsics.checkNotNullExpressionValue(db, "dh.readableDatabase");
                return new GeoAreaDao(db);
        }

        /**
         * Builds a new GeoAreaTagDao on every call, with the same null return when the helper
         * fails.
         */
        public static GeoAreaTagDao getWaypointStore(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                SQLiteOpenHelper dh = getReadHelper(context);
                if (dh == null) return null;
                final SQLiteDatabase db = dh.getReadableDatabase();
                Intrinsics.checkNotNullExpressionValue(db, "dh.readableDatabase");
                return new GeoAreaTagDao(db);
        }

        /**
         * Builds a new GeoAreaLocationDao on every call, with the same null return when the helper
         * fails.
         */
        public static GeoAreaLocationDao getPointStore(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                SQLiteOpenHelper dh = getReadHelper(context);
                if (dh == null) return null;
                final SQLiteDatabase db = dh.getReadableDatabase();
                Intrinsics.checkNotNullExpressionValue(db, "dh.readableDatabase");
                return new GeoAreaLocationDao(db);
        }
}
