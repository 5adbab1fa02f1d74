/*
 * Wraps one inflated item_all_games layout: a LinearLayout root holding a Volley NetworkImageView
 * and a TextView. inflate passes the tree to bind. bind casts the root, finds the two children by
 * id, and throws a NullPointerException naming the first one missing.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;

import quest.side.vr.R;

public final class ItemAllGamesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The root itself, not a separate child, since bind sets it from the cast of rootView.
   */
  @NonNull
  public final LinearLayout appCard;

  /**
   * A NetworkImageView from Volley; the binding only holds it and sets no image URL or loader.
   */
  @NonNull
  public final NetworkImageView imageViewItemTransform;

  @NonNull
  public final TextView textViewItemTransform;

  private ItemAllGamesBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout appCard,
      @NonNull NetworkImageView imageViewItemTransform,
      @NonNull TextView textViewItemTransform) {
    this.rootView = rootView;
    this.appCard = appCard;
    this.imageViewItemTransform = imageViewItemTransform;
    this.textViewItemTransform = textViewItemTransform;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAllGamesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAllGamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The flag attaches afterwards and needs a non-null
    // parent when true.
    View root = inflater.inflate(R.layout.item_all_games, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAllGamesBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      LinearLayout appCard = (LinearLayout) rootView;

      id = R.id.image_view_item_transform;
      // Searched among the root's descendants only. A view of a different type under this id fails
      // the assignment with ClassCastException.
      NetworkImageView imageViewItemTransform = ViewBindings.findChildViewById(rootView, id);
      if (imageViewItemTransform == null) {
        break missingId;
      }

      id = R.id.text_view_item_transform;
      TextView textViewItemTransform = ViewBindings.findChildViewById(rootView, id);
      if (textViewItemTransform == null) {
        break missingId;
      }

      return new ItemAllGamesBinding((LinearLayout) rootView, appCard, imageViewItemTransform,
          textViewItemTransform);
    }
    // id names the lookup that failed, e.g. R.id.text_view_item_transform when only the image was
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
