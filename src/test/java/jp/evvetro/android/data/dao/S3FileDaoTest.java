/*
 * Inserts one Banner through S3FileDao into a fresh s3 list database and reads the raw row back to
 * check which value landed in which column.
 */
package jp.evvetro.android.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.evvetro.android.data.entity.Banner;
import jp.evvetro.android.data.provider.S3ListDatabase;

@RunWith(RobolectricTestRunner.class)
public class S3FileDaoTest {

    // The batch insert binds _created before _update_class; the column list must follow that order.
    @Test
    public void batchInsertStoresAuditColumnsInTheirOwnColumns() {
        Context context = RuntimeEnvironment.getApplication();
        // Dropping the cached instance lets the factory open a database for this test's context.
        S3ListDatabase.setInstance(null);
        SQLiteDatabase db = S3ListDatabase.factory.open(context).getWritableDatabase();
        Banner banner = new Banner();
        // Only imageUrl is expected back, as _s3_key; the other two fields are not read below.
        banner.imageUrl = "notice/list.json";
        banner.linkUrl = "2026-12-01T00:00:00.000Z";
        banner.caption = "120";
        new S3FileDao(db).insertAll(Collections.singletonList(banner));

        Cursor c = db.rawQuery("SELECT _s3_key, _update_class, _created FROM s3_file_data", null);
        assertTrue(c.moveToFirst());
        assertEquals("notice/list.json", c.getString(0));
        assertEquals(S3FileDao.class.getCanonicalName(), c.getString(1));
        // _created must look like yyyy/MM/dd HH:mm:ss.SSS; had the columns been swapped it would
        // hold the class name and fail here.
        assertTrue(c.getString(2).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        c.close();
        S3ListDatabase.factory.open(context).close();
    }
}
