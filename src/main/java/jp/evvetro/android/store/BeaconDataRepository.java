/*
 * Reads and writes beacon master records and their tags, which live in two separate SQLite
 * databases: the master store opened through PpBeaconDatabase and the tag store opened through
 * BeaconDatabase. Every public method wraps its database work in an anonymous LockRetry whose
 * execute body is run by runWithRetry. It then narrows the untyped result with an instanceof
 * check, so an unexpected or null result becomes null, false or 0. Lookups read a master record
 * first and open the tag store only when one is found, attaching the tags to its entries field.
 * Writes that touch both stores use one transaction per database, and all methods are static with
 * no shared state of their own.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.data.dao.PpBeaconDao;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.Contact;
import jp.evvetro.android.data.entity.ShopItem;
import jp.evvetro.android.data.provider.BeaconDatabase;
import jp.evvetro.android.data.provider.PpBeaconDatabase;

public final class BeaconDataRepository {
    final public static BeaconDataRepository instance = new BeaconDataRepository();
    private BeaconDataRepository(){}

    /**
     * Looks up one master record by product number and fills its entries with tags whose
     * _beacon_data_id column equals that same ppbeaconId; returns null when no record exists or
     * either database cannot be opened.
     */
    public static Contact findBeaconData(final Context context, final String ppbeaconId){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
            try {
                SQLiteDatabase db;
                Contact entity = null;

                // A null helper means no master store is available, and the lookup ends with null.
                SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);
                if (openHelper == null) {
                    return entity;
                }
                db = openHelper.getReadableDatabase();

                // ビーコン情報を検索
                entity = new PpBeaconDao(db).findByProductNo(ppbeaconId);
                if (entity != null) {

                    // ビーコンタグを検索
                    SQLiteOpenHelper openHelper2 = BeaconDatabase.factory.open(context);
                    // If the master record exists but the tag store cannot be opened, the found
                    // record is dropped and null is returned rather than a record without tags.
                    if (openHelper2 == null) {
                        return null;
                    }
                    db = openHelper2.getReadableDatabase();

                    BeaconTagDao beaconTagDao = new BeaconTagDao(db);
                    // The db variable now points at the tag store, and the tag key is the same id
                    // that was used for the master search.
                    entity.entries = beaconTagDao.findByColumn("_beacon_data_id", ppbeaconId);
                }
                return entity;
            } catch (Exception e) {
                e.getMessage();
                // The exception is rethrown unchanged to runWithRetry.
                throw e;
            }
            }
        }.runWithRetry();

        // Anything other than a Contact coming back from runWithRetry, including null, yields
        // null.
        return (Contact)((o instanceof Contact) ? o : null);
    }

    /**
     * ビーコンマスタの判定結果を取得します.
     * @param context コンテキスト
     * @return 判定結果. 取得できない場合は false
     */
    public static boolean hasBeaconData(final Context context) {
        // Stays false unless execute hands back a Boolean.
        boolean hasDefaultFlg = false;
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ビーコンマスタの取得
                    SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getReadableDatabase();

                    // ビーコン情報を検索
                    boolean hasDefaultFlg = new PpBeaconDao(db).hasDefaultFlag();
                    return (Object) hasDefaultFlg;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();

        if(o instanceof Boolean ) {
            hasDefaultFlg = (boolean) o;
        }

        return hasDefaultFlg;
    }

    /**
     * Inserts all contacts into the master store and, for each contact with non-null entries, its
     * tags into the tag store, inside one transaction on each database; returns true only when
     * both transactions were marked successful.
     */
    public static boolean saveBeaconDataList(final Context context, final List<Contact> bdEntityList){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                SQLiteDatabase db1 = null;
                SQLiteDatabase db2 = null;

                try {
                    // ビーコンマスタの取得
                    SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);

                    // ビーコンタグの取得
                    SQLiteOpenHelper openHelper2 = BeaconDatabase.factory.open(context);

                    // Both stores must open before any transaction starts, so if either is
                    // missing, neither is touched and false is returned.
                    if (openHelper == null || openHelper2 == null) {
                        return false;
                    }
                    // トランザクション開始
                    SQLiteDatabase w1 = openHelper.getWritableDatabase();
                    w1.beginTransaction();
                    // db1 is assigned only after beginTransaction returns, so if opening the
                    // second writable database throws, the finally block ends only the first
                    // transaction, without setTransactionSuccessful, which rolls it back.
                    db1 = w1;
                    SQLiteDatabase w2 = openHelper2.getWritableDatabase();
                    w2.beginTransaction();
                    db2 = w2;

                    // 全件を登録
                    PpBeaconDao ppBeaconDao = new PpBeaconDao(db1);
                    ppBeaconDao.insertAll(bdEntityList);

                    // ビーコンタグを登録
                    for (Contact bdEntity : bdEntityList) {
                        if (bdEntity.entries != null) {
                            // A new BeaconTagDao is built for each contact on the same tag
                            // database; contacts with null entries add no tags, and an empty list
                            // inserts no tags at all.
                            BeaconTagDao beaconTagDao = new BeaconTagDao(db2);
                            List<ShopItem> entries = bdEntity.entries;
                            beaconTagDao.insertTags(entries);
                        }
                    }
                    // transactionを確定する
                    db1.setTransactionSuccessful();
                    db2.setTransactionSuccessful();

                    return true;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                } finally {
                    // Null means no transaction was begun on that database. The two transactions
                    // end separately, db1 before db2, so the commits are not a single atomic step.
                    if (db1 != null) {
                        db1.endTransaction();
                    }
                    if (db2 != null) {
                        db2.endTransaction();
                    }
                }
            }
        }.runWithRetry();


        // Gives false both when a store was missing and when runWithRetry yields no Boolean.
        if (o instanceof Boolean) {
            return ((boolean) o);
        } else {
            return false;
        }

    }

    /**
     * Inserts a single master record without an explicit transaction and without its tags.
     */
    public static boolean saveBeaconData(final Context context, final Contact bdEntity){
        Object o = new LockRetry(){
            @Override
            public Object execute() {

                try {
                    // ビーコンマスタにレコードを挿入
                    SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);

                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getWritableDatabase();

                    // レコードを登録
                    PpBeaconDao ppBeaconDao = new PpBeaconDao(db);
                    long id = ppBeaconDao.insert(bdEntity);

                    // Only a positive row id counts as success; for example, an id of -1 or 0
                    // gives false.
                    return 0 < id;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();


        if (o instanceof Boolean) {
            return ((boolean) o);
        } else {
            return false;
        }
    }

    /**
     * Follows the same two-step lookup as findBeaconData, but finds the master record by beacon
     * key and then fetches tags whose _beacon_data_id equals the found contact's name rather than
     * the key.
     */
    public static Contact findBeaconDataByKey(final Context context, final String beaconKey){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ビーコンマスタの取得
                    SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);

                    if (openHelper == null) {
                        return null;
                    }
                    SQLiteDatabase db = openHelper.getReadableDatabase();

                    // ビーコン情報を検索
                    PpBeaconDao ppBeaconDao = new PpBeaconDao(db);
                    Contact contact = ppBeaconDao.findByBeaconKey(beaconKey);
                    if (contact != null) {
                        // ビーコンタグの取得
                        SQLiteOpenHelper openHelper2 = BeaconDatabase.factory.open(context);

                        if (openHelper2 == null) {
                            // A missing tag store discards the contact already found and returns
                            // null.
                            return null;
                        }
                        db = openHelper2.getReadableDatabase();

                        // ビーコンタグを検索
                        BeaconTagDao beaconTagDao = new BeaconTagDao(db);
                        List<ShopItem> entries =
                                beaconTagDao.findByColumn("_beacon_data_id", contact.name);
                        contact.entries = entries;
                    }
                    return contact;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();

        return (Contact)((o instanceof Contact) ? o : null);
    }

    /**
     * Runs the master table's delete query as one compiled statement; the tag store is not
     * touched.
     */
    public static boolean runBeaconTableStatement(final Context context){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                SQLiteStatement statement = null;
                try {
                    // ビーコンマスタ削除
                    SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getWritableDatabase();
                    // SQLの実行
                    SqliteTable table = new PpBeaconDao(db);

                    // The text from deleteQuery gets a trailing semicolon before it is compiled.
                    StringBuilder builder = new StringBuilder()
                            .append(table.deleteQuery())
                            .append(";");

                    try {
                        // The statement is closed in the inner finally whether or not execute
                        // throws; if compiling fails, statement stays null and close is skipped.
                        statement = table.db.compileStatement(builder.toString());
                        statement.execute();
                    } finally {
                        if (statement != null) {
                            statement.close();
                        }
                    }
                } catch (SQLException e) {
                    e.getMessage();
                    throw e;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                // Reached only when the statement ran without an exception.
                return true;
            }
        }.runWithRetry();


        if (o instanceof Boolean) {
            return ((boolean) o);
        } else {
            return false;
        }
    }

    /**
     * Returns the master record count, or 0 when the store is missing or runWithRetry yields no
     * Integer.
     */
    public static int countBeaconData(final Context context){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    int ret = 0;

                    SQLiteOpenHelper openHelper = PpBeaconDatabase.factory.open(context);
                    if (openHelper == null) {
                        return ret;
                    }
                    SQLiteDatabase db = openHelper.getReadableDatabase();
                    PpBeaconDao ppBeaconDao = new PpBeaconDao(db);
                    ret = ppBeaconDao.count();
                    return ret;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();

        Integer result = 0;
        if(o instanceof Integer) {
            result = (Integer)o;
        }

        return result;
    }
}
