// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its LogResponse.
package response;

public final class ParsedResponse {
    public final long nextRequestMillis;

    public ParsedResponse(long nextRequestMillis) {
        this.nextRequestMillis = nextRequestMillis;
    }
}
