/*
 * Suppresses repeat detections of the same beacon key within 60 seconds, using one static map from
 * key to the time of its last accepted detection. isNewDetection first prunes every entry whose
 * window no longer covers the given time, then reports whether this key counts as new and, if so,
 * records the time.
 */
package jp.evvetro.android.beacon2;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class BeaconThrottle {
    public static final BeaconThrottle INSTANCE = new BeaconThrottle();
    private static final HashMap<String, Long> beaconKeyDateHash = new HashMap<>();

    private BeaconThrottle() {
    }

    // True while the time lies within 60 seconds after the stored one
    private static boolean isWithinWindow(long since, long time) {
        return since <= time && time <= 60000 + since;
    }

    public final synchronized boolean isNewDetection(String beaconKey, long time) {
        Intrinsics.checkNotNullParameter(beaconKey, "beaconKey");
        // Iterates over a copy of the key set so entries can be removed during the loop.
        for (String key : new ArrayList<>(beaconKeyDateHash.keySet())) {
            if (key != null) {
                HashMap<String, Long> hash = BeaconThrottle.beaconKeyDateHash;
                Object stored = hash.get(key);
                if (stored == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else if (!BeaconThrottle.isWithinWindow(((Number) stored).longValue(), time)) {
                    hash.remove(key);
                }
            }
        }
        HashMap<String, Long> hash = BeaconThrottle.beaconKeyDateHash;
        Long since = hash.get(beaconKey);
        // With no stored entry the key is compared against time 0, so 30000 falls in 0..60000 and
        // is reported as not new, while 70000 is new.
        if (since == null) {
            since = Long.valueOf(0);
        }
        // Example: stored 1000, time 50000 gives false; time 70000 exceeds 61000, so it returns
        // true and replaces the entry; a time earlier than the stored one also counts as new.
        if (BeaconThrottle.isWithinWindow(since.longValue(), time)) {
            return false;
        }
        hash.put(beaconKey, Long.valueOf(time));
        return true;
    }
}
