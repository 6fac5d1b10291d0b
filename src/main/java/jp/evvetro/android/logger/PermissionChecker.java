/*
 * Tells whether the calling process or this app holds a permission: checkCallingOrSelfPermission
 * returns 0, PackageManager.PERMISSION_GRANTED, when granted, so any other result gives false.
 */
package jp.evvetro.android.logger;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionChecker {
    public static final PermissionChecker INSTANCE = new PermissionChecker();

    private PermissionChecker() {
    }

    public static boolean hasPermission(@NotNull Context context, @NotNull String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        return context.checkCallingOrSelfPermission(permission) == 0;
    }
}
