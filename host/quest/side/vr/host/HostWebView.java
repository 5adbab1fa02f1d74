/*
 * The start command's host part: the WebView page that Robolectric lacks. Robolectric's WebView has
 * no page and reports WEB_MESSAGE_LISTENER off; these shadows turn that feature on, keep the bridges
 * the app registers so that the host can post to them as the page would, print what the app posts
 * back or evaluates (a script answers its callback with null, as a statement does), and fetch each
 * loaded URL through the app's WebViewClient as the page would; a URL the app does not answer is
 * fetched from the network, and a download there goes to the app's DownloadListener, with the
 * CookieManager's cookies. No JavaScript runs.
 */
package quest.side.vr.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
  /** A bridge that the app registered: the page side of it is played by the host. */
  public static final class Bridge {
    public final WebView view;
    public final String name;
    public final Set<String> origins;
    public final WebViewCompat.WebMessageListener listener;

    Bridge(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
      this.view = view;
      this.name = name;
      this.origins = origins;
      this.listener = listener;
    }

    /** The page gets the bridge object only where an allowed origin rule matches it. */
    boolean allows(Uri origin) {
      String text = origin.getScheme() + "://" + origin.getEncodedAuthority();
      for (String rule : origins) {
        if (rule.equals("*") || rule.equals(text)) return true;
        Uri r = Uri.parse(rule);
        String host = r.getHost();
        if (host != null && host.startsWith("*.") && r.getScheme().equals(origin.getScheme())
            && origin.getHost() != null && origin.getHost().endsWith(host.substring(1))
            && r.getPort() == origin.getPort()) {
          return true;
        }
      }
      return false;
    }
  }

  public static final List<Bridge> BRIDGES = Collections.synchronizedList(new ArrayList<>());
  /** What the page received (replies, scripts, loads), one line each, as printed. */
  public static final List<String> PAGE = Collections.synchronizedList(new ArrayList<>());
  private static final List<WebView> VIEWS = Collections.synchronizedList(new ArrayList<>());

  @RealObject private WebView webView;

  public static Bridge find(String name) {
    synchronized (BRIDGES) {
      for (int i = BRIDGES.size() - 1; i >= 0; i--) {
        if (BRIDGES.get(i).name.equals(name)) return BRIDGES.get(i);
      }
    }
    return null;
  }

  /** The page that holds the named bridge, or else the live page showing that host name. */
  public static WebView page(String name) {
    Bridge bridge = find(name);
    if (bridge != null) return bridge.view;
    synchronized (VIEWS) {
      for (int i = VIEWS.size() - 1; i >= 0; i--) {
        String url = VIEWS.get(i).getUrl();
        if (url != null && name.equals(Uri.parse(url).getHost())) return VIEWS.get(i);
      }
    }
    return null;
  }

  /** The user following a link on the page: the app's client may keep the navigation, else it loads. */
  public static void navigate(WebView view, String url) {
    WebViewClient client = ((HostWebView) org.robolectric.shadow.api.Shadow.extract(view)).getWebViewClient();
    if (client != null && client.shouldOverrideUrlLoading(view, request(url, true))) {
      print("page load: " + url + " -> kept by the app");
    } else {
      view.loadUrl(url);
    }
  }

  /** The page's renderer process goes away; the app's client says whether it handled that. */
  public static void crash(WebView view) {
    WebViewClient client = ((HostWebView) org.robolectric.shadow.api.Shadow.extract(view)).getWebViewClient();
    boolean handled = client != null && client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
    });
    print("page: renderer gone; " + (handled ? "the app handled it"
        : "the app did not handle it (on a device the system ends the app's process)"));
  }

  static void print(String line) {
    PAGE.add(line);
    System.out.println(line);
  }

  /** Posts a string message to the named bridge from the page's current origin. */
  public static boolean post(String name, String origin, String data) {
    Bridge bridge = find(name);
    if (bridge == null) return false;
    String url = origin != null ? origin : bridge.view.getUrl();
    Uri page = Uri.parse(url != null ? url : "https://appassets.androidplatform.net/");
    Uri sourceOrigin = Uri.parse(page.getScheme() + "://" + page.getEncodedAuthority());
    if (!bridge.allows(sourceOrigin)) {
      print("page: " + name + " is not offered to " + sourceOrigin);
      return true;
    }
    bridge.listener.onPostMessage(bridge.view, new WebMessageCompat(data), sourceOrigin, true,
        new JavaScriptReplyProxy() {
          @Override
          public void postMessage(String message) {
            print("page <- " + name + ": " + message);
          }

          @Override
          public void postMessage(byte[] message) {
            print("page <- " + name + ": " + message.length + " bytes");
          }
        });
    return true;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    print("page js: " + script.replaceAll("\\s+", " "));
    if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    VIEWS.remove(webView);
  }

  // ShadowWebView's loadUrl(url) goes through loadUrl(url, headers) below.

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    String before = getUrl();
    super.loadUrl(url, headers);
    // A download is no page: the WebView stays on the page it showed.
    if (!fetch(url) && before != null) super.loadUrl(before, null);
  }

  /** Returns false when the URL was a download rather than a page. */
  private boolean fetch(String url) {
    WebViewClient client = getWebViewClient();
    StringBuilder line = new StringBuilder("page load: ").append(url);
    VIEWS.remove(webView);
    VIEWS.add(webView);
    if (client != null && !url.startsWith("javascript:")) {
      WebResourceResponse response = client.shouldInterceptRequest(webView, request(url, false));
      boolean failed = false;
      if (response == null && url.startsWith("http")) {
        try {
          response = network(url, line);
          if (response == null) {
            print(line.toString());
            return false;
          }
        } catch (Exception e) {
          line.append(" -> not answered: ").append(e);
          failed = true;
        }
      }
      client.onPageStarted(webView, url, null);
      if (response == null) {
        if (!failed) line.append(" -> not answered by the app");
      } else {
        line.append(" -> ").append(response.getStatusCode()).append(' ').append(response.getMimeType());
        try (InputStream in = response.getData()) {
          byte[] body = in == null ? new byte[0] : in.readAllBytes();
          line.append(", ").append(body.length).append(" bytes");
          String text = new String(body, 0, Math.min(body.length, 160), "UTF-8").replaceAll("\\s+", " ");
          line.append(": ").append(text);
        } catch (Exception e) {
          line.append(", unreadable: ").append(e);
        }
      }
      client.onPageFinished(webView, url);
    }
    print(line.toString());
    return true;
  }

  /** Fetches a URL the app left to the network; a download goes to the app's DownloadListener. */
  private WebResourceResponse network(String url, StringBuilder line) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    String cookies = CookieManager.getInstance().getCookie(url);
    if (cookies != null) connection.setRequestProperty("Cookie", cookies);
    int status = connection.getResponseCode();
    List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
    if (setCookies != null) for (String c : setCookies) CookieManager.getInstance().setCookie(url, c);
    String type = connection.getContentType();
    String disposition = connection.getHeaderField("Content-Disposition");
    if (status < 400 && (disposition != null && disposition.startsWith("attachment")
        || type != null && !type.startsWith("text/"))) {
      connection.disconnect();
      if (getDownloadListener() == null) {
        line.append(" -> a download, and the page has no download listener");
      } else {
        line.append(" -> a download: ").append(type).append(", ").append(disposition);
        getDownloadListener().onDownloadStart(url, webView.getSettings().getUserAgentString(),
            disposition, type, connection.getContentLengthLong());
      }
      return null;
    }
    InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    return new WebResourceResponse(type, "UTF-8", status, "network", Collections.emptyMap(), body);
  }

  /** A request of the main frame; a followed link carries the user's gesture. */
  private static WebResourceRequest request(String url, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** WEB_MESSAGE_LISTENER is on; every other feature answers as Robolectric does. */
  @Implements(WebViewFeature.class)
  public static class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
          || reflector(FeatureReflector.class).isFeatureSupported(feature);
    }
  }

  @ForType(WebViewFeature.class)
  interface FeatureReflector {
    @Static
    @Direct
    boolean isFeatureSupported(String feature);
  }

  /** Keeps the listeners that the page's side would call. */
  @Implements(WebViewCompat.class)
  public static class Compat {
    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> allowedOriginRules,
        WebViewCompat.WebMessageListener listener) {
      removeWebMessageListener(view, name);
      BRIDGES.add(new Bridge(view, name, allowedOriginRules, listener));
    }

    @Implementation
    public static void removeWebMessageListener(WebView view, String name) {
      BRIDGES.removeIf(b -> b.view == view && b.name.equals(name));
    }
  }

  /** WebView's reading of a file chooser's result: the picked document, or each of several; none unless OK. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Chooser {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK || data == null) return null;
      ClipData clip = data.getClipData();
      if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
      Uri[] uris = new Uri[clip.getItemCount()];
      for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
      return uris;
    }
  }
}
