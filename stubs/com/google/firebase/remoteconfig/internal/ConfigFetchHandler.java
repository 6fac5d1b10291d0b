// Stand-in for Firebase Remote Config's internal ConfigFetchHandler (no registry serves Firebase): the static
// form of its lambda that answers the fetch response once the fetched configs are stored.
package com.google.firebase.remoteconfig.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigFetchHandler {
    public static class FetchResponse {
    }

    public static Task<FetchResponse> d(FetchResponse response, ConfigContainer stored) {
        return Tasks.forResult(response);
    }
}
