// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves;
// the CctTransportBackend parts that the app's merged-lambda class (CallbackDispatcher) uses.
package app.callbacks;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

public class TransportBackend {
    public interface DataEncoder {
        void encode(Object value, Writer writer) throws EncodingException, IOException;
    }

    public final int readTimeout;
    public final DataEncoder dataEncoder;

    public TransportBackend(int readTimeout, DataEncoder dataEncoder) {
        this.readTimeout = readTimeout;
        this.dataEncoder = dataEncoder;
    }

    public static final class HttpRequest {
        public final URL url;
        public final Object requestBody;
        public final String apiKey;

        public HttpRequest(URL url, Object requestBody, String apiKey) {
            this.url = url;
            this.requestBody = requestBody;
            this.apiKey = apiKey;
        }
    }

    public static final class HttpResponse {
        public final int code;
        public final URL redirectUrl;
        public final long nextRequestMillis;

        public HttpResponse(int code, URL redirectUrl, long nextRequestMillis) {
            this.code = code;
            this.redirectUrl = redirectUrl;
            this.nextRequestMillis = nextRequestMillis;
        }
    }
}
