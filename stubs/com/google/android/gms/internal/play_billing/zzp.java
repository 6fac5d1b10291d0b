// Stand-in for Google Play Billing 4.x internal immutable list zzp, which no registry serves.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class zzp {
    private zzp() {
    }

    /** The empty list. */
    public static <T> List<T> zzg() {
        return Collections.emptyList();
    }
}
