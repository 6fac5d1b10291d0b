/*
 * Carries the ids LogUploader sent successfully, the ids of the chunk that failed, and "true" or
 * "false" for the whole upload.
 */
package jp.evvetro.android.beacon;

import java.util.List;

public final class UploadResult {
    public final List<Long> successIds;
    public final List<Long> failureIds;
    public final String resultString;

    public UploadResult(List<Long> successList, List<Long> failureList, String resultStr) {
        this.successIds = successList;
        this.failureIds = failureList;
        this.resultString = resultStr;
    }
}
