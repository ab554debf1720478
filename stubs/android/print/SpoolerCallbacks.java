// Print spooler stand-in, its callbacks: their constructors are package-private, so they are made
// in android.print. Runs an adapter through a job as the system print UI does.
package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;

public final class SpoolerCallbacks {
  private SpoolerCallbacks() {}

  /** Lays out and writes the whole document into {@code out}; returns how the adapter ended. */
  public static String spool(PrintDocumentAdapter adapter, PrintAttributes attributes, File out) {
    String[] result = {"no answer"};
    adapter.onStart();
    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { result[0] = "laid out"; }
      @Override public void onLayoutFailed(CharSequence error) { result[0] = "layout failed: " + error; }
      @Override public void onLayoutCancelled() { result[0] = "layout cancelled"; }
    }, new Bundle());
    if (result[0].equals("laid out")) {
      int mode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY;
      try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, mode)) {
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
          @Override public void onWriteFinished(PageRange[] pages) { result[0] = "written"; }
          @Override public void onWriteFailed(CharSequence error) { result[0] = "write failed: " + error; }
          @Override public void onWriteCancelled() { result[0] = "write cancelled"; }
        });
      } catch (IOException e) {
        result[0] = "write failed: " + e.getMessage();
      }
    }
    adapter.onFinish();
    return result[0];
  }
}
