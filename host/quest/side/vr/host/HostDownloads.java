/*
 * The start command's host part: DownloadManager's transfer, which Robolectric lacks (its
 * DownloadManager only records requests). Each enqueued request is fetched on a thread of its own,
 * as the system's download service would, into the request's destination, its status and byte
 * counts kept up to date for the app's queries; at the end the app gets ACTION_DOWNLOAD_COMPLETE.
 */
package quest.side.vr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {
  @Implementation
  @Override
  protected long enqueue(DownloadManager.Request request) {
    long id = super.enqueue(request);
    Application app = RuntimeEnvironment.getApplication();
    Thread transfer = new Thread(() -> transfer(app, id, request), "host-download-" + id);
    transfer.setDaemon(true);
    transfer.start();
    return id;
  }

  private void transfer(Application app, long id, DownloadManager.Request request) {
    ShadowRequest state = shadowOf(request);
    File target = new File(state.getDestination().getPath());
    long received = 0;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(state.getUri().toString()).openConnection();
      state.setStatus(DownloadManager.STATUS_RUNNING);
      state.setTotalSize(connection.getContentLengthLong());
      target.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) >= 0; ) {
          if (getRequest(id) == null) throw new IllegalStateException("removed");
          out.write(buffer, 0, read);
          received += read;
          state.setBytesSoFar(received);
        }
      }
      state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    } catch (Exception e) {
      state.setStatus(DownloadManager.STATUS_FAILED);
      if (getRequest(id) == null) target.delete();
    }
    System.out.println("downloads: " + state.getUri() + " -> " + target.getName() + ", " + received + " bytes, status "
        + state.getStatus());
    Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        .setPackage(app.getPackageName());
    new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
  }
}
