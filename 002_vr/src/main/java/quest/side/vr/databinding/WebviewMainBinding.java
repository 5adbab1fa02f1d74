/*
 * Typed references to the views of the WebView screen layout. Both inflate overloads inflate the
 * layout and pass its root to bind. bind looks up the close image, the title text, the toolbar and
 * the WebView in that order, and stops at the first one absent. The root itself serves as both
 * rootView and webViewContainer.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class WebviewMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeWebview;

  @NonNull
  public final TextView siteTitle2;

  @NonNull
  public final Toolbar webToolbar;

  @NonNull
  public final WebView webView;

  /**
   * Not looked up by ID: bind casts the root into this field as well.
   */
  @NonNull
  public final RelativeLayout webViewContainer;

  private WebviewMainBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeWebview,
      @NonNull TextView siteTitle2, @NonNull Toolbar webToolbar, @NonNull WebView webView,
      @NonNull RelativeLayout webViewContainer) {
    this.rootView = rootView;
    this.closeWebview = closeWebview;
    this.siteTitle2 = siteTitle2;
    this.webToolbar = webToolbar;
    this.webView = webView;
    this.webViewContainer = webViewContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebviewMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets it supply LayoutParams, while the root, not the
    // parent, is returned for bind.
    View root = inflater.inflate(R.layout.webview_main, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewMainBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing ends in an exception naming its ID.
    int id;
    missingId: {
      id = R.id.close_webview;
      ImageView closeWebview = ViewBindings.findChildViewById(rootView, id);
      if (closeWebview == null) {
        break missingId;
      }

      id = R.id.site_title_2;
      TextView siteTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (siteTitle2 == null) {
        break missingId;
      }

      id = R.id.webToolbar;
      Toolbar webToolbar = ViewBindings.findChildViewById(rootView, id);
      if (webToolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // This cast runs only after every lookup passes; a root that is not a RelativeLayout throws
      // ClassCastException here.
      RelativeLayout webViewContainer = (RelativeLayout) rootView;

      return new WebviewMainBinding((RelativeLayout) rootView, closeWebview, siteTitle2, webToolbar,
          webView, webViewContainer);
    }
    // id is the ID last assigned, so it names the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
