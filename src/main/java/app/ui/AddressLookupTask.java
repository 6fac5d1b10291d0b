/*
 * Looks up a text address for the image at one MediaStore index without blocking the UI thread.
 * doInBackground reads the image's GPS point through MediaImageHelper and resolves it with
 * AddressResolver. onPostExecute then passes the text to the callback as a subtitle.
 */
package app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;

import app.callbacks.CallbackDispatcher;

import compat.AddressResolver;

public class AddressLookupTask extends AsyncTask<Void, int[], String> {
  public final MediaImageHelper helper;
  /**
   * When non-null it must be a CallbackDispatcher, because onPostExecute casts it without
   * checking.
   */
  public AddressCallback callback;
  public final int index;
  public final Context context;

  public AddressLookupTask(Context context, MediaImageHelper helper, int index, AddressCallback callback) {
    this.context = context;
    this.helper = helper;
    this.index = index;
    this.callback = callback;
  }

  @Override
  public String doInBackground(Void[] params) {
    String address = null;
    if (this.helper != null) {
      PointF loc = this.helper.getGpsLocation(this.index);
      if (loc != null) {
        // loc.x carries latitude and loc.y longitude, which is how MediaImageHelper.getGpsLocation
        // fills the point.
        address = AddressResolver.getAddress(this.context, loc.x, loc.y, false);
      }
    }
    return address;
  }

  @Override
  public void onPostExecute(String result) {
    super.onPostExecute(result);
    if (this.callback != null) {
      // A null, empty or whitespace-only result clears the subtitle by passing null instead of the
      // blank text. For example, "  " trims to length 0 and sends null.
      if (result == null || result.trim().length() <= 0) {
        ((CallbackDispatcher) this.callback).updateSubtitle(null);
      } else {
        ((CallbackDispatcher) this.callback).updateSubtitle(result);
      }
    }
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();
  }

  public interface AddressCallback {
  }
}
