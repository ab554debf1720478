/*
 * Gives tests a PrintDocumentAdapter write callback that appends one string per outcome to a list
 * the caller owns; it sits in android.print to reach the callback's package-private constructor.
 */
package android.print;

import java.util.ArrayList;
import java.util.List;

/** Callbacks that record what an adapter answers; their constructors are package-private. */
public final class RecordingCallbacks {
  private RecordingCallbacks() {}

  public static PrintDocumentAdapter.WriteResultCallback write(List<String> events) {
    return new PrintDocumentAdapter.WriteResultCallback() {
      @Override public void onWriteFinished(PageRange[] pages) { events.add("onWriteFinished"); }
      @Override public void onWriteFailed(CharSequence error) { events.add("onWriteFailed " + error); }
      @Override public void onWriteCancelled() { events.add("onWriteCancelled"); }
    };
  }
}
