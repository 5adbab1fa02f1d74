/*
 * Wraps an inflated fragment_help layout whose AppBarLayout root has a CollapsingToolbarLayout, a
 * Toolbar, an ImageView and a TextView among its descendants. inflate hands the tree to bind. bind
 * casts the root, then finds the four children by id and throws a NullPointerException naming the
 * first missing one.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import quest.side.vr.R;

public final class FragmentHelpBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  /**
   * Same object as rootView, since bind fills both from one cast.
   */
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final ImageView imageToolbar;

  @NonNull
  public final TextView textSlideshow;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  private FragmentHelpBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull Toolbar detailToolbar, @NonNull ImageView imageToolbar,
      @NonNull TextView textSlideshow, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.imageToolbar = imageToolbar;
    this.textSlideshow = textSlideshow;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only layout params come from parent here. Attachment happens below, and a true flag needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      // This cast runs first, so a root that is not an AppBarLayout throws ClassCastException
      // before any missing child could be reported.
      AppBarLayout appBar = (AppBarLayout) rootView;

      id = R.id.detail_toolbar;
      // findChildViewById calls findViewById on each child, which searches whole subtrees. A view
      // nested deeper, for example inside the CollapsingToolbarLayout, is still found.
      Toolbar detailToolbar = ViewBindings.findChildViewById(rootView, id);
      if (detailToolbar == null) {
        break missingId;
      }

      id = R.id.image_toolbar;
      ImageView imageToolbar = ViewBindings.findChildViewById(rootView, id);
      if (imageToolbar == null) {
        break missingId;
      }

      id = R.id.text_slideshow;
      TextView textSlideshow = ViewBindings.findChildViewById(rootView, id);
      if (textSlideshow == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      return new FragmentHelpBinding((AppBarLayout) rootView, appBar, detailToolbar, imageToolbar,
          textSlideshow, toolbarLayout);
    }
    // Example: with detail_toolbar and image_toolbar present but text_slideshow absent, id is
    // R.id.text_slideshow and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
