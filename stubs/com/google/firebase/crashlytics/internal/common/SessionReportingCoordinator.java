// Stand-in for Firebase Crashlytics' SessionReportingCoordinator (no registry serves Firebase): the static
// form of its report-sent continuation, which answers whether the report was sent.
package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.Task;

public final class SessionReportingCoordinator {
    public static Object a(SessionReportingCoordinator coordinator, Task<?> task) {
        return task.isSuccessful();
    }
}
