package quest.side.vr

import com.google.android.material.snackbar.Snackbar

import quest.side.vr.models.OnResponseListener

class WebViewResponseListener(private val activity: MainActivity) : OnResponseListener {
  override fun error(reason: String) {
    // Throws if webView is null, since the Snackbar needs a view to attach to.
    Snackbar.make(activity.webView!!, reason, Snackbar.LENGTH_SHORT).show()
  }

  override fun done(response: String) {}
}
