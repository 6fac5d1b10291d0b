package jp.evvetro.android.tasks;

import java.util.Date;

/**
 * Mutable pair of a date and a count. The date is checked for null only when it is constructed.
 */
public final class DatedCount {
    public Date date;
    public int count;

    public DatedCount(Date date, int count) {
        v.d_2.g(date, "date");
        this.date = date;
        this.count = count;
    }
}
