// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; LogResponse.fromJson: reads nextRequestWaitMillis from the
// response JSON (0 when absent).
package response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;

public final class ResponseParser {
    private ResponseParser() {
    }

    public static Object parse(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, n);
        }
        try {
            // A missing nextRequestWaitMillis gives 0 here, where the library's fromJson throws an
            // IOException.
            return new ParsedResponse(new JSONObject(text.toString()).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
