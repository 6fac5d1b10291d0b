// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its Logging.
package logging;

import android.util.Log;

public final class TransportLog {
    private TransportLog() {
    }

    public static void debug(String tag, String format, Object arg) {
        Log.d("TRuntime." + tag, String.format(format, arg));
    }

    public static void info(String tag, String message) {
        Log.i("TRuntime." + tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e("TRuntime." + tag, message, e);
    }
}
