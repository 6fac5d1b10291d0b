// Stand-in for Google Mobile Ads' InitializationStatus (no registry serves the Ads SDK).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /**
     * Values are plain Objects here; the SDK maps adapter names to AdapterStatus.
     */
    Map<String, Object> getAdapterStatusMap();
}
