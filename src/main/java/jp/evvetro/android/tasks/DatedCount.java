/*
 * A mutable pairing of a non-null date with an integer count.
 */
package jp.evvetro.android.tasks;

import java.util.Date;

public final class DatedCount {
    public Date date;
    public int count;

    public DatedCount(Date date, int count) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(date, "date");
        this.date = date;
        this.count = count;
    }
}
