/*
 * Wraps an inflated prompt_open_menu layout whose LinearLayout root holds an open button, a cancel
 * button and a text view. inflate creates the tree and calls bind. bind looks up cancel, open and
 * text by id in that order and throws a NullPointerException naming the first it cannot find.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class PromptOpenMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * R.id.cancel_button is also looked up by PromptUpdateDialogueBinding. Each bind searches only
   * its own root, so the shared id does not cross between layouts.
   */
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button openButton;

  @NonNull
  public final TextView openText;

  private PromptOpenMenuBinding(@NonNull LinearLayout rootView, @NonNull Button cancelButton,
      @NonNull Button openButton, @NonNull TextView openText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.openButton = openButton;
    this.openText = openText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PromptOpenMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PromptOpenMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params. A true flag attaches afterwards and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.prompt_open_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PromptOpenMenuBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.open_button;
      Button openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      id = R.id.open_text;
      TextView openText = ViewBindings.findChildViewById(rootView, id);
      if (openText == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all three lookups succeed.
      return new PromptOpenMenuBinding((LinearLayout) rootView, cancelButton, openButton, openText);
    }
    // id is the first unfound one, e.g. R.id.open_button when cancel_button resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
