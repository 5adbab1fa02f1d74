/*
 * Wraps an inflated fragment_all_games layout whose FrameLayout root holds a loading panel, a
 * not-found panel with its image and text, and a RecyclerView. inflate passes the new tree to
 * bind. bind finds these five children by id and throws a NullPointerException naming the first
 * one it cannot find.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class FragmentAllGamesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields use camelCase forms of the snake_case ids, e.g. notFound comes from R.id.not_found.
   */
  @NonNull
  public final RelativeLayout loading;

  @NonNull
  public final RelativeLayout notFound;

  @NonNull
  public final ImageView notFoundImage;

  @NonNull
  public final TextView notFoundText;

  @NonNull
  public final RecyclerView recyclerviewTransform;

  private FragmentAllGamesBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout loading,
      @NonNull RelativeLayout notFound, @NonNull ImageView notFoundImage,
      @NonNull TextView notFoundText, @NonNull RecyclerView recyclerviewTransform) {
    this.rootView = rootView;
    this.loading = loading;
    this.notFound = notFound;
    this.notFoundImage = notFoundImage;
    this.notFoundText = notFoundText;
    this.recyclerviewTransform = recyclerviewTransform;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAllGamesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAllGamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below, so a true flag with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_all_games, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAllGamesBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      id = R.id.loading;
      // Lookups run in the order loading, not_found, not_found_image, not_found_text,
      // recyclerview_transform. If both the loading and not_found views are absent, only loading
      // is reported.
      RelativeLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.not_found;
      RelativeLayout notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      id = R.id.not_found_image;
      ImageView notFoundImage = ViewBindings.findChildViewById(rootView, id);
      if (notFoundImage == null) {
        break missingId;
      }

      id = R.id.not_found_text;
      TextView notFoundText = ViewBindings.findChildViewById(rootView, id);
      if (notFoundText == null) {
        break missingId;
      }

      id = R.id.recyclerview_transform;
      RecyclerView recyclerviewTransform = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewTransform == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeds, so a missing child is reported before a
      // root that is not a FrameLayout throws ClassCastException.
      return new FragmentAllGamesBinding((FrameLayout) rootView, loading, notFound, notFoundImage,
          notFoundText, recyclerviewTransform);
    }
    // id still holds the value set just before the failed lookup, which getResourceName expands to
    // a full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
