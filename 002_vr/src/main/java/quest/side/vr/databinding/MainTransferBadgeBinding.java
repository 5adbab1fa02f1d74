/*
 * Wraps an inflated main_transfer_badge layout with a RelativeLayout root, exposing its icon and
 * number views. bind finds both by id in order, icon first, and throws a NullPointerException
 * naming the first one absent. inflate just builds the tree and calls bind.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class MainTransferBadgeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView transfersIconMain;

  /**
   * Only a reference is held; the binding writes no count into it.
   */
  @NonNull
  public final TextView transfersNumberMain;

  private MainTransferBadgeBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView transfersIconMain, @NonNull TextView transfersNumberMain) {
    this.rootView = rootView;
    this.transfersIconMain = transfersIconMain;
    this.transfersNumberMain = transfersNumberMain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainTransferBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainTransferBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured below rather than here, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.main_transfer_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainTransferBadgeBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      id = R.id.transfers_icon_main;
      ImageView transfersIconMain = ViewBindings.findChildViewById(rootView, id);
      if (transfersIconMain == null) {
        break missingId;
      }

      id = R.id.transfers_number_main;
      TextView transfersNumberMain = ViewBindings.findChildViewById(rootView, id);
      if (transfersNumberMain == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a missing child is reported before a
      // wrong root type throws ClassCastException.
      return new MainTransferBadgeBinding((RelativeLayout) rootView, transfersIconMain,
          transfersNumberMain);
    }
    // If both views are absent, id is R.id.transfers_icon_main, since the icon is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
