/*
 * Logs whether a Google Play Services task succeeded, and only when DebugLog.debug is set. The
 * shared INSTANCE holds no state, so one object can serve every task.
 */
package app.ui;

import app.logging.CallerPosition;
import app.logging.DebugLogger;

import app.billing.DebugLog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class FetchSuccessListener implements OnCompleteListener {
	public static final FetchSuccessListener INSTANCE = new FetchSuccessListener();

	@Override
	public final void onComplete(Task task) {
		boolean successful = task.isSuccessful();
		String text = "fetch success: " + successful;
		if (DebugLog.debug) {
			// Stack frame 3 is formatted, with ':' separators, into the position prefix of the log
			// line.
			DebugLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ', text,
					DebugLog.tag);
		}
	}
}
