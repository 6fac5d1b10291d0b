/*
 * Uploads stored message bodies to the log endpoint in newline-separated chunks and deletes the
 * local records whose chunk the server accepted. uploadBeaconLists builds the chunks and sends
 * them in order through sendChunk, which makes one blocking OkHttp POST per chunk; it stops at the
 * first failure. Accepted ids are deleted through LogRepository or SldStore depending on the
 * message type, and debug size statistics go to LogDataStore.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.store.LogRepository;
import jp.evvetro.android.store.SldStore;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.UserAgentUtil;
import jp.evvetro.android.notification.store.LogDataStore;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class LogUploader {
    public static final LogUploader instance = new LogUploader();

    private LogUploader() {
    }

    /**
     * Builds a request to UrlBuilder's log URL with the chunk as a "text/plain; charset=utf-8"
     * body. The result is what the response's isSuccessful() reports.
     */
    private static boolean sendChunk(Context context, String logString) {
        Response response = null;
        try {
            URL url = new URL(UrlBuilder.instance.getLogUrl());
            url.toString();
            // A new client is built on every call with 65-second connect and read timeouts, so
            // each chunk may wait up to 65 seconds to connect and another 65 on a read.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(65000L, TimeUnit.MILLISECONDS);
            builder.readTimeout(65000L, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            RequestBody requestBody = RequestBody.create(logString, MediaType.get("text/plain; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            UserAgentUtil.instance.addUserAgent(context, requestBuilder);
            requestBuilder.url(url);
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();
            response = client.newCall(request).execute();
            response.isSuccessful();
            return response.isSuccessful();
        } catch (UnknownHostException e) {
            e.getMessage();
            return false;
        } catch (IOException e) {
            e.getMessage();
            return false;
        } catch (Exception e) {
            e.getMessage();
            return false;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception closeError) {
                    closeError.getMessage();
                }
            }
        }
    }

    /**
     * Returns null for an empty list. Otherwise it returns an UploadResult whose ids are message
     * rank values, split into chunks that were sent and the one chunk that failed.
     */
    public static UploadResult uploadBeaconLists(Context context, List<? extends Message> msgList, String msgType) {
        if (msgList.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList dataList = new ArrayList();
        ArrayList idArrayList = new ArrayList();
        ArrayList currentIds = new ArrayList();
        Iterator iterator = msgList.iterator();
        while (iterator.hasNext()) {
            Message message = (Message) iterator.next();
            // Every message's rank is recorded even when its body is null or empty, so such
            // records are deleted together with the chunk they fall in.
            currentIds.add(Long.valueOf(message.rank));
            String body = message.body;
            if (body != null && body.length() > 0) {
                // The first character of each stored body is not sent
                String substring = body.substring(1);
                stringBuilder.append(substring);
                stringBuilder.append("\n");
            }
            // Start a new chunk once the current one exceeds 102400 characters
            if (102400 < stringBuilder.length()) {
                dataList.add(stringBuilder.toString());
                idArrayList.add(currentIds);
                currentIds = new ArrayList();
                stringBuilder = new StringBuilder();
            }
        }
        // The trailing chunk is kept only if it has text. Ids collected after the last flush whose
        // bodies were all empty end up in neither result list.
        if (stringBuilder.length() > 0 && currentIds.size() > 0) {
            dataList.add(stringBuilder.toString());
            idArrayList.add(currentIds);
        }
        idArrayList.size();
        dataList.size();
        ArrayList successIds = new ArrayList();
        ArrayList failureIds = new ArrayList();
        // success ends up reflecting the last chunk tried. With no chunks at all it stays false,
        // so the result is "false" with two empty lists.
        boolean success = false;
        int totalAttempted = 0;
        int totalSuccess = 0;
        // Chunks go out in order. At the first failure only that chunk's ids become failureIds;
        // later chunks are neither sent nor listed.
        for (int i = 0; i < dataList.size(); i++) {
            String dataItem = (String) dataList.get(i);
            success = sendChunk(context, dataItem);
            if (!success) {
                failureIds.addAll((Collection) idArrayList.get(i));
                break;
            }
            Object obj = idArrayList.get(i);
            List list = (List) obj;
            successIds.addAll(list);
            totalAttempted += dataItem.length();
            // Only the exact type "ppm2_error" deletes through LogRepository; every other type
            // deletes through SldStore.
            boolean isError = Intrinsics.areEqual("ppm2_error", msgType);
            list.size();
            if (isError) {
                Iterator logIterator = list.iterator();
                while (logIterator.hasNext()) {
                    long logId = ((Number) logIterator.next()).longValue();
                    LogRepository.INSTANCE.deleteLog(context, logId);
                }
            } else {
                Iterator sldIterator = list.iterator();
                while (sldIterator.hasNext()) {
                    long sldId = ((Number) sldIterator.next()).longValue();
                    SldStore.deleteSld(context, sldId);
                }
            }
            // A per-chunk size entry is logged only in debug mode, and only when the upload was
            // split into more than one chunk.
            if (AppMeta.INSTANCE.isDebugSendLogHistory(context) && 1 < dataList.size()) {
                LogDataStore.INSTANCE.appendSendLogSize(context, dataItem.length(), 0, msgType, false, false, true);
            }
        }
        successIds.size();
        failureIds.size();
        // totalAttempted holds the characters of the accepted chunks, and the loop below sums
        // every chunk into totalSuccess, so totalFailed is the size not delivered. For example,
        // chunks of 110000 and 60000 where the second fails give 110000 and 60000.
        if (AppMeta.INSTANCE.isDebugSendLogHistory(context)) {
            Iterator dataIterator = dataList.iterator();
            while (dataIterator.hasNext()) {
                String data = (String) dataIterator.next();
                totalSuccess += data.length();
            }
            int totalFailed = totalSuccess - totalAttempted;
            LogDataStore.INSTANCE.appendSendLogSize(context, totalAttempted, totalFailed, msgType, !success, false, false);
        }
        if (success) {
            return new UploadResult(successIds, failureIds, "true");
        }
        return new UploadResult(successIds, failureIds, "false");
    }
}
