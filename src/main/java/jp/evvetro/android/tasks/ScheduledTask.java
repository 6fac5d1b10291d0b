/*
 * Base type for named periodic tasks. A subclass supplies a name, an interval for a given context,
 * a default interval, and an execute step that returns an int.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

public abstract class ScheduledTask {
    public static final ScheduledTask.Companion companion = new ScheduledTask.Companion((byte) 0);

    public abstract long getIntervalMillis(Context context);

    public abstract String getName();

    public abstract int execute(Context context);

    public abstract long getDefaultIntervalMillis();

    // Tasks are identified by their name
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ScheduledTask)) {
            return false;
        }
        // Two tasks are equal when their names are equal, and hashCode agrees with that, so two
        // instances with the same name count as one entry in a set or map.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.getName(), ((ScheduledTask) object).getName());
    }

    @Override
    public int hashCode() {
        // getName() must not return null here, because its hashCode() is called directly.
        return this.getName().hashCode();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte by) {
            this();
        }
    }
}
