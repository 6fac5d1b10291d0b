/*
 * Provides static helpers that read and write the Wi-Fi data table (BD) and its tag table (BD_TAG)
 * in SQLite. Each helper puts its database work in the execute method of an anonymous LockRetry
 * and starts it through runWithRetry. Inside execute, the helper gets the SQLiteOpenHelper from
 * WifiDatabase.factory, opens a readable or writable database, and hands the work to WifiDataDao
 * or WifiTagDao. runWithRetry returns a plain Object, so each helper checks its runtime type and
 * falls back to false, 0 or null when the type does not match. Exceptions caught inside execute
 * are rethrown to runWithRetry.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.dao.WifiDataDao;
import jp.evvetro.android.data.dao.WifiTagDao;
import jp.evvetro.android.data.entity.Coupon;
import jp.evvetro.android.data.provider.WifiDatabase;

/**
 * BDテーブル・BD_TAGテーブルへのアクセスクラス
 */
public final class WifiLocationRepository {
    /**
     * Single shared instance; every public operation is static, so callers can use the class
     * without going through it.
     */
    public static final WifiLocationRepository INSTANCE = new WifiLocationRepository();

    /**
     * Private constructor, so INSTANCE is the only instance that can exist.
     */
    private WifiLocationRepository() {}

    /**
      * WifiDataDaoの判定結果を返す。DBを開けない場合はfalse。
      */
    public static boolean hasData(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        // isFlagged runs on a readable database; when getOrCreate yields no helper, execute
        // returns false without opening anything.
        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null) return false;
                    SQLiteDatabase db = helper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);

                    return dao.isFlagged();

                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();

        // Any result that is not a Boolean, including null, is reported as false.
        if (lockReturn instanceof Boolean) {
            return (Boolean) lockReturn;
        } else {
            return false;
        }
    }

    /**
     * 指定座標周辺の緯度経度範囲内のレコード件数を取得する。
     * 範囲が境界を越える場合は複数の範囲に分割して対応。
     */
    public static long countInArea(final Context context, final double latitude, final double longitude, final double radius) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        // The radius is added to and subtracted from degree values directly, so it is in degrees.
        // The two bounds split the search into a lower half and an upper half that meet at the
        // given latitude.
        final double latRangeRad = latitude - radius;
        final double latRangeRad2 = latitude + radius;

        ArrayList<Pair<Double, Double>> latRanges = new ArrayList<Pair<Double, Double>>();

        // 下限が-90を下回る場合は折り返した範囲を追加する
        if (latRangeRad < -90) {
            latRanges.add(new Pair<Double, Double>(-90.0, -180 - latRangeRad));
            latRanges.add(new Pair<Double, Double>(-90.0, latitude));
        } else {
            latRanges.add(new Pair<Double, Double>(latRangeRad, latitude));
        }

        // Example: latitude 80 and radius 15 give an upper bound of 95. The pairs added are (80,
        // 90) and (180 - 95, 90) = (85, 90).
        if (latRangeRad2 > 90) {
            latRanges.add(new Pair<Double, Double>(latitude, 90.0));
            latRanges.add(new Pair<Double, Double>(180 - latRangeRad2 , 90.0));
        } else {
            latRanges.add(new Pair<Double, Double>(latitude, latRangeRad2));
        }

        // Each range list holds two to four (low, high) pairs: one or two for each side of the
        // centre.
        final ArrayList<Pair<Double, Double>> lngRanges = new ArrayList<Pair<Double, Double>>();

        final double lngRangeRad = longitude - radius;
        final double lngRangeRad2 = longitude + radius;
        // 日付変更線をまたぐ場合は2つの範囲に分割する
        if (lngRangeRad < -180) {
            lngRanges.add(new Pair<Double, Double>( 360 + lngRangeRad, 180.0));

            lngRanges.add(new Pair<Double, Double>(-180.0, longitude));
        } else {
            lngRanges.add(new Pair<Double, Double>(lngRangeRad, longitude));
        }

        // Example: longitude 175 and radius 10 give 185. This becomes (-180, 185 - 360) = (-180,
        // -175), plus (175, 180).
        if (lngRangeRad2 > 180) {
            lngRanges.add(new Pair<Double, Double>(-180.0, lngRangeRad2 - 360));

            lngRanges.add(new Pair<Double, Double>(longitude, 180.0));
        } else {
            lngRanges.add(new Pair<Double, Double>(longitude, lngRangeRad2));
        }

        // The lists are built before the retry block, so each retry reuses the same ranges.
        // countInBounds receives both lists and returns the count.
        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null) return 0L;
                    SQLiteDatabase db = helper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);

                    return dao.countInBounds(latRanges, lngRanges);

                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();

        // A missing helper gives 0L inside execute; any result that is not a Long gives 0 here.
        if (lockReturn instanceof Long) {
            return (Long) lockReturn;
        } else {
            return 0;
        }
    }


    /**
     *
     *  BDテーブル格納処理。BD_TAGも一緒に格納。トランザクションあり。
     * @param entities BDエンティティのリスト（各エンティティのBD_TAGも格納する）
     */
    public static boolean saveEntities(final Context context, final List<Coupon> entities) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(entities, "bdEntityList");

        // Entities and their tags are written in one transaction, so a failure in either insert
        // commits nothing.
        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                SQLiteDatabase db = null;
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    // Returning here leaves db null, so the finally block does not call
                    // endTransaction on a transaction that was never started.
                    if (helper == null) return false;
                    db = helper.getWritableDatabase();

                    db.beginTransaction();

                    WifiDataDao bdDao = new WifiDataDao(db);
                    // All BD rows are inserted first, then each coupon's details go into BD_TAG. A
                    // new WifiTagDao is created for each coupon, and all of them share the same
                    // db.
                    bdDao.insertEntities(entities);

                    for (Coupon coupon : entities) {
                        WifiTagDao bdTagDao = new WifiTagDao(db);
                        bdTagDao.insertTags(coupon.details);
                    }

                    // endTransaction in the finally block commits only if this line was reached.
                    // An exception thrown before it makes endTransaction roll back.
                    db.setTransactionSuccessful();

                    // An empty list skips the tag loop and still reaches the commit and true,
                    // provided insertEntities does not throw.
                    return true;
                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                } finally {
                    if (db != null) db.endTransaction();
                }
            }
        }.runWithRetry();

        if (lockReturn instanceof Boolean) {
            return (Boolean) lockReturn;
        } else {
            return false;
        }
    }

    /**
     * Bssid文字列からBDテーブルの検索。
     */
    public static  HashMap<String, Coupon> findByBssids(final Context context, final List<String> bssidList) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(bssidList, "bssidList");

        // An empty list returns a new empty map at once, without opening the database.
        if (bssidList.isEmpty()) return new HashMap<String, Coupon>();

        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    // A missing helper yields null, so callers must handle a null map as well as
                    // an empty one.
                    if (helper == null) return null;
                    SQLiteDatabase db = helper.getReadableDatabase();

                    WifiDataDao dao = new WifiDataDao(db);

                    return dao.findByBssids(bssidList);

                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();

        // The cast is unchecked: the map's key and value types are taken from the declared return
        // type of findByBssids on the DAO.
        if (lockReturn instanceof HashMap<?,?>) {
            return (HashMap<String, Coupon>) lockReturn;
        } else {
            return null;
        }
    }

    /**
     * WIFI_IDからBDテーブルの検索。
     */
    public static HashMap<String, Coupon> findByWifiIds(final Context context, final List<String> wifiIdList) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(wifiIdList, "wifiIdList");

        // Same contract as findByBssids: an empty input gives an empty map, and a missing helper
        // or a result that is not a HashMap gives null.
        if (wifiIdList.isEmpty()) return new HashMap<String, Coupon>();

        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null ) return null;
                    SQLiteDatabase db = helper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);

                    return dao.findByWifiIds(wifiIdList);
                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();

        if (lockReturn instanceof HashMap<?,?>) {
            return (HashMap<String, Coupon>) lockReturn;
        } else {
            return null;
        }
    }

    /**
     * TAG_IDからBD_TAGテーブルTAG_NAMEの検索を行う。
     * @param context Context.
     * @param tagId タグのtagId.
     * @return tagNameを返す。
     */
    public static String findTagName(final Context context, final String tagId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(tagId, "tagId");

        // findTagName on WifiTagDao runs on a readable database with the given tagId.
        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null ) return null;
                    SQLiteDatabase db = helper.getReadableDatabase();

                    WifiTagDao dao = new WifiTagDao(db);

                    return dao.findTagName(tagId);
                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();

        // Any result that is not a String, such as null from a missing helper, is returned as
        // null.
        if (lockReturn instanceof String) {
            return (String) lockReturn;
        } else {
            return null;
        }
    }

    /**
     * BDテーブルの削除SQLを実行する
     */
    public static boolean dropBssidTable(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null ) return false;
                    SQLiteDatabase db = helper.getWritableDatabase();

                    SqliteTable dao = new WifiDataDao(db);

                    // The DAO supplies the delete statement for its table. A semicolon is appended
                    // before it is compiled into an SQLiteStatement.
                    String deleteQuery = dao.deleteQuery();
                    String deleteBdStr = new StringBuilder().append(deleteQuery).append(";").toString();
                    SQLiteStatement deleteBdStmt = null;
                    try {
                        deleteBdStmt = dao.db.compileStatement(deleteBdStr);
                        deleteBdStmt.execute();
                    } catch (SQLException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw ex;
                    } finally {
                        // The compiled statement is closed whether execute succeeds or throws.
                        if (deleteBdStmt != null) deleteBdStmt.close();
                    }

                } catch (SQLException ex) {
                    ex.getMessage();
                    throw ex;
                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }

                // true is reached only when the delete ran without an exception. Every catch block
                // rethrows, so a failure never falls through to here.
                return true;
            }
        }.runWithRetry();

        if (lockReturn instanceof Boolean) {
            return (Boolean) lockReturn;
        } else {
            return false;
        }
    }

    /**
     * BD_TAGテーブルの削除SQLを実行する
     */
    public static boolean dropWifiTable(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null ) return false;
                    SQLiteDatabase db = helper.getWritableDatabase();

                    // Same steps as dropBssidTable, but the delete statement comes from
                    // WifiTagDao, so the BD_TAG table is cleared.
                    SqliteTable dao = new WifiTagDao(db);

                    String deleteQuery = dao.deleteQuery();
                    String deleteBdTagStr = new StringBuilder(deleteQuery).append(";").toString();
                    SQLiteStatement deleteBdTagStmt = null;
                    try {
                        deleteBdTagStmt = dao.db.compileStatement(deleteBdTagStr);
                        deleteBdTagStmt.execute();
                    } catch (Exception ex) {
                        throw ex;
                    } finally {
                        // Closing in finally releases the compiled statement even when execute
                        // throws.
                        if (deleteBdTagStmt != null) deleteBdTagStmt.close();
                    }

                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }

                return true;
            }
        }.runWithRetry();

        if (lockReturn instanceof Boolean) {
            return (Boolean) lockReturn;
        } else {
            return false;
        }
    }

    /**
     * WifiDataDaoから件数を取得する。DBを開けない場合は0。
     */
    public static long countRecords(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        Object lockReturn = new LockRetry() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = WifiDatabase.factory.getOrCreate(context);
                    if (helper == null ) return 0L;
                    SQLiteDatabase db = helper.getReadableDatabase();

                    WifiDataDao dao = new WifiDataDao(db);

                    // countFlagged supplies the count. A missing helper gives 0L inside execute.
                    return dao.countFlagged();

                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();

        // A result that is not a Long, including null, is reported as 0.
        if (lockReturn instanceof Long) {
            return (Long) lockReturn;
        } else {
            return 0L;
        }
    }

}
