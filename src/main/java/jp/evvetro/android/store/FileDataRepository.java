/*
 * Reads and writes file records in the database opened through S3ListDatabase, using two DAOs over
 * it: S3FileLocalDao for records addressed by file type or id, and S3FileDao for the full list,
 * the enabled check and table deletion. Each public method runs its work inside an anonymous
 * LockRetry through runWithRetry and then narrows the untyped result by type, so an unexpected or
 * null result becomes null or false. A helper that cannot be opened makes the body return early,
 * and every exception is rethrown to runWithRetry. None of the methods here begins a transaction.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.S3FileDao;
import jp.evvetro.android.data.dao.S3FileLocalDao;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.Badge;
import jp.evvetro.android.data.entity.Banner;
import jp.evvetro.android.data.provider.S3ListDatabase;

public final class FileDataRepository {
    final public static FileDataRepository instance = new FileDataRepository();
    private FileDataRepository(){}

    /**
     * Returns the stored record for one file type, or null.
     */
    public static Badge findFileInfo(final Context context, final String fileType){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ファイル情報を取得
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        // Returning false here still gives the caller null, because false is not a
                        // Badge at the cast below.
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getReadableDatabase();

                    // ファイル種別で検索
                    S3FileLocalDao s3FileLocalDao = new S3FileLocalDao(db);

                    return s3FileLocalDao.findByFileType(fileType);
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();

        // Any non-Badge result, including the false from a missing database, becomes null.
        return (Badge)((o instanceof Badge) ? o : null);
    }

    /**
     * ファイル情報の判定結果を取得します.
     * @param context コンテキスト
     * @return 判定結果. 取得できない場合は false
     */
    public static boolean hasFileInfo(final Context context) {
        // The enabled check comes from S3FileDao, not from the per-type records read by
        // findFileInfo.
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getReadableDatabase();

                    S3FileDao s3FileDao = new S3FileDao(db);
                    return s3FileDao.isEnabled();
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();


        // False also covers a null or non-Boolean result from runWithRetry.
        if(o instanceof Boolean ) {
            return ((boolean) o);
        } else {
            return false;
        }
    }

    /**
     * Updates the record with this id and returns true once updateFile returns without throwing;
     * no result of updateFile is examined.
     */
    public static boolean saveFileEntityAt(final Context context, final int id, final Banner entity){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ファイル情報を取得
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getWritableDatabase();

                    // ファイル情報を更新
                    S3FileLocalDao s3FileLocalDao = new S3FileLocalDao(db);

                    s3FileLocalDao.updateFile(id, entity);

                    return true;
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
     * Inserts a record under fileType through insertFile, with no lookup of an existing record of
     * that type beforehand.
     */
    public static boolean saveFileEntityByType(final Context context, final String fileType, final Banner entity){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ファイル情報を取得
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null){ return false; }
                    SQLiteDatabase db = openHelper.getWritableDatabase();

                    // ファイル情報を登録
                    S3FileLocalDao s3FileLocalDao = new S3FileLocalDao(db);

                    s3FileLocalDao.insertFile(fileType, entity);
                    return true;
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
     * An empty list returns false before any database is opened, and a null list throws at isEmpty
     * outside the retry wrapper.
     */
    public static boolean saveFileEntityList(final Context context, final List<Banner> bdEntityList){
        if (bdEntityList.isEmpty()) { return false; }

        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ファイル情報を取得
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db1 = openHelper.getWritableDatabase();

                    // 全件を登録
                    S3FileDao s3FileDao = new S3FileDao(db1);
                    // True here only means insertAll returned without throwing; no transaction is
                    // begun in this method.
                    s3FileDao.insertAll(bdEntityList);
                    return true;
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
     * Mirrors runBeaconTableStatement on this store, executing S3FileDao's delete query as one
     * compiled statement that the inner finally closes.
     */
    public static boolean runFileTableStatement(final Context context){
        Object o = new LockRetry(){
            @Override
            public Object execute() {

                SQLiteStatement statement = null;
                try {
                    // ファイル情報削除
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getWritableDatabase();

                    // SQLの実行
                    SqliteTable table = new S3FileDao(db);

                    StringBuilder builder = new StringBuilder()
                            .append(table.deleteQuery())
                            .append(";");

                    try {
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
                // Reached only after the statement executed without an exception.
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
     * Removes records of the given type and returns true even if none matched, since no count of
     * deleted rows is checked.
     */
    public static boolean deleteFileInfo(final Context context, final String fileType){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ファイル情報を取得
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        return false;
                    }
                    SQLiteDatabase db = openHelper.getWritableDatabase();

                    // レコードの削除
                    S3FileLocalDao s3FileLocalDao = new S3FileLocalDao(db);

                    s3FileLocalDao.deleteByFileType(fileType);
                    return true;
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();


        if(o instanceof Boolean) {
            return ((boolean) o);
        } else {
            return false;
        }

    }

    /**
     * Returns whatever list selectAll gives, or null when the store is missing or the result is
     * not a List.
     */
    public static List<Banner> findAllFileEntities(final Context context){
        Object o = new LockRetry(){
            @Override
            public Object execute() {
                try {
                    // ファイル情報を取得
                    SQLiteOpenHelper openHelper = S3ListDatabase.factory.open(context);
                    if (openHelper == null) {
                        return null;
                    }
                    SQLiteDatabase db = openHelper.getReadableDatabase();

                    // 全件検索
                    S3FileDao s3FileDao = new S3FileDao(db);

                    return s3FileDao.selectAll();
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();

        // The cast to List<Banner> is unchecked, so the element types are not verified here.
        return (List<Banner>)((o instanceof List<?>) ? o : null);
    }
}
