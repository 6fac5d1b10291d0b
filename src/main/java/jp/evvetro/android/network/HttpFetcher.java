/*
 * Performs one blocking HTTP call with OkHttp and returns the response body as a string. GET
 * requests carry the caller's headers with trimmed values, and any other method posts a JSON body
 * built from the params list. A successful response records the server's Date header in serverTime
 * and, when a key is given, stores the Last-Modified time through LogDataStore. A failed status
 * becomes a small JSON object, and most caught exceptions fall back to whatever result held, while
 * IO errors other than an unknown host propagate unchecked.
 */
package jp.evvetro.android.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import jp.evvetro.android.util.UserAgentUtil;
import jp.evvetro.android.notification.store.LogDataStore;


import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;


import kotlin.jvm.internal.Intrinsics;

public final class HttpFetcher {
    public static final Companion companion = new Companion((byte) 0);
    /**
     * Epoch milliseconds parsed from the last successful response's Date header; it keeps its
     * previous value when the parsed date is not positive.
     */
    public long serverTime;

    /**
     * Returns the response text on success, or a JSON string with status_code and message when
     * response.isSuccessful() is false. It returns the value held so far after a caught non-IO exception, and
     * rethrows any other IOException unchecked.
     */
    public final String fetch(Context context, ArrayList<Pair<String, String>> headers, ArrayList<String> params, String urlString, String method, String lastModifiedKey) {
        // Stays empty unless a response is read, so any caught exception thrown before assignment
        // makes the method return an empty string.
        String result = "";
        Response response = null;
        try {
            URL url = new URL(urlString);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            // Both the connect and read timeouts are 60 seconds; the client is rebuilt on each
            // call, so nothing is shared between calls.
            builder.connectTimeout(60000L, timeUnit);
            builder.readTimeout(60000L, timeUnit);
            OkHttpClient client = builder.build();
            Request request;
            // The comparison ignores case, and every method other than GET, including null, goes
            // down the POST branch.
            if ("GET".equalsIgnoreCase(method)) {
                Request.Builder requestBuilder = new Request.Builder();
                if (headers != null) {
                    for (Pair<String, String> pair : headers) {
                        String name = (String) pair.first;
                        String value = (String) pair.second;
                        // Trims whitespace and control characters from both ends of the value.
                        int length = value.length() - 1;
                        boolean startFound = false;
                        int i = 0;
                        while (i <= length) {
                            boolean isSpace = value.charAt(!startFound ? i : length) <= ' ';
                            if (startFound) {
                                if (!isSpace) {
                                    break;
                                } else {
                                    length--;
                                }
                            } else if (isSpace) {
                                i++;
                            } else {
                                startFound = true;
                            }
                        }
                        // For example, a value of two spaces then "ab " ends with i=2 and
                        // length=3, so the header gets "ab"; an all-whitespace value ends with i
                        // past length and yields an empty string.
                        requestBuilder.addHeader(name, value.subSequence(i, length + 1).toString());
                    }
                }
                // Added after the caller's headers on this branch, but it is the only header on
                // the POST branch, which ignores the headers list.
                UserAgentUtil.addUserAgent(context, requestBuilder);
                requestBuilder.url(url);
                request = requestBuilder.build();
            } else {
                MediaType mediaType = MediaType.get("application/json; charset=utf-8");
                RequestBody create = null;
                if (params != null) {
                    Iterator<String> it = params.iterator();
                    RequestBody requestBody = null;
                    while (it.hasNext()) {
                        String param = it.next();
                        Intrinsics.checkNotNullExpressionValue(param, "param");
                        // Each iteration replaces the previous body, so only the last param is
                        // sent; an empty list leaves the body null.
                        requestBody = RequestBody.create(param, mediaType);
                    }
                    create = requestBody;
                }
                Request.Builder requestBuilder = new Request.Builder();
                UserAgentUtil.addUserAgent(context, requestBuilder);
                requestBuilder.url(url);
                // A null or empty params list reaches this throw, and the resulting
                // NullPointerException is caught by the general catch, which returns the empty
                // result.
                if (create == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                requestBuilder.post(create);
                request = requestBuilder.build();
            }
            response = client.newCall(request).execute();
            response.code();
            // Any status outside 200 to 299 is reported in-band as JSON instead of as an
            // exception.
            if (!response.isSuccessful()) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("status_code", response.code());
                jSONObject.put("message", response.message());
                String json = jSONObject.toString();
                Intrinsics.checkNotNullExpressionValue(json, "json.toString()");
                result = json;
            } else {
                Headers responseHeaders = response.headers();
                // If Date.parse throws, the general catch returns the result, which is still empty
                // at this point.
                long date = Date.parse(responseHeaders.get("date"));
                if (0 < date) {
                    this.serverTime = date;
                }
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                InputStream inputStream = responseBody.byteStream();
                BufferedReader bufferedReader;
                if (request.method().equalsIgnoreCase("GET")) {
                    InputStreamReader inputStreamReader;
                    // Gzip decoding applies only to GET requests whose URL contains this
                    // substring; POST responses are always read as plain UTF-8.
                    if (urlString.contains(".json.gz")) {
                        inputStreamReader = new InputStreamReader(new GZIPInputStream(inputStream), "utf-8");
                    } else {
                        inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                    }
                    bufferedReader = new BufferedReader(inputStreamReader);
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                }
                StringBuffer stringBuffer = new StringBuffer();
                while (true) {
                    // readLine drops line terminators, so lines are joined with no separator
                    // between them.
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    stringBuffer.append(line);
                }
                String string = stringBuffer.toString();
                Intrinsics.checkNotNullExpressionValue(string, "bufStr.toString()");
                result = string;
                // The Last-Modified time is stored only after the body has been read, so a parse
                // failure here still returns the body text.
                if (!TextUtils.isEmpty(lastModifiedKey)) {
                    long lastModified = Date.parse(responseHeaders.get("last-modified"));
                    if (lastModifiedKey == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    LogDataStore.INSTANCE.setModifiedTime(context, lastModifiedKey, lastModified);
                }
            }
            return result;
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException and is caught first, so an
            // unresolvable host returns the result instead of propagating.
            e.getMessage();
            Intrinsics.checkNotNullParameter(e, "e");
        } catch (IOException e) {
            e.getMessage();
            Intrinsics.checkNotNullParameter(e, "e");
            // sneakyThrow lets the checked IOException escape even though fetch declares no throws
            // clause; the finally block still runs first.
            throw sneakyThrow(e);
        } catch (JSONException e) {
            e.getMessage();
            Intrinsics.checkNotNullParameter(e, "e");
        } catch (Exception e) {
            e.getMessage();
            Intrinsics.checkNotNullParameter(e, "e");
        } finally {
            if (params != null) {
                TextUtils.join(",", params);
            }
            // The response is closed on every exit path, including the rethrow, and any failure
            // while closing is swallowed.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    e.getMessage();
                    Intrinsics.checkNotNullParameter(e, "e");
                }
            }
        }
        return result;
    }

    // Rethrows the exception without declaring it in the method signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object is thrown
        // unchanged.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is ignored and only delegates to the private constructor.
         */
        public Companion(byte marker) {
            this();
        }
    }
}
