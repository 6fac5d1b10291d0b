/*
 * Retry task that reads location rows through LocationDao.selectLocations with a fixed limit and
 * closes the helper after each attempt; SldRepository.getSldList runs it.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.LocationDao;
import jp.evvetro.android.data.provider.LocationDatabase;

public final class SldListTask extends LockRetry {
    @NotNull
    public final Context context;
    /**
     * Always 24, set by the only constructor.
     */
    public final int limit;

    @Nullable
    @Override
    public final Object execute() {
        SQLiteOpenHelper repository = null;
        try {
            repository = LocationDatabase.factory.open(this.context);
            if (repository == null) {
                return null;
            } else {
                SQLiteDatabase db = repository.getReadableDatabase();

                return new LocationDao(db).selectLocations(this.limit);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on both the return and exception paths, so the helper is closed after every
            // execute() call, including when it returns the list.
            if (repository != null) {
                repository.close();
            }
        }
    }

    public SldListTask(@NotNull Context context) {
        super();
        this.context = context;
        this.limit = 24;
    }
}
