/*
 * Typed references to the views of the update-notification layout. Instances come only from bind,
 * which both inflate overloads call after inflating the layout; the private constructor just
 * stores what bind found. bind takes the root itself as the outer ConstraintLayout, then looks up
 * the container, the exit image and the update button beneath it.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class UpdateNotificationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, since bind casts the root view into both fields.
   */
  @NonNull
  public final ConstraintLayout updateNotification;

  @NonNull
  public final LinearLayout updateNotificationContainer;

  @NonNull
  public final ImageView updateNotificationExitButton;

  @NonNull
  public final Button updateNotificationUpdateButton;

  private UpdateNotificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout updateNotification,
      @NonNull LinearLayout updateNotificationContainer,
      @NonNull ImageView updateNotificationExitButton,
      @NonNull Button updateNotificationUpdateButton) {
    this.rootView = rootView;
    this.updateNotification = updateNotification;
    this.updateNotificationContainer = updateNotificationContainer;
    this.updateNotificationExitButton = updateNotificationExitButton;
    this.updateNotificationUpdateButton = updateNotificationUpdateButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdateNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no LayoutParams until the view is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdateNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent build the root's LayoutParams, and
    // returns the root rather than the parent, so bind receives the layout's own root.
    View root = inflater.inflate(R.layout.update_notification, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdateNotificationBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing ends in an exception naming its ID.
    int id;
    missingId: {
      // The root gets no ID check; a root that is not a ConstraintLayout fails this cast with
      // ClassCastException.
      ConstraintLayout updateNotification = (ConstraintLayout) rootView;

      id = R.id.update_notification_container;
      LinearLayout updateNotificationContainer = ViewBindings.findChildViewById(rootView, id);
      if (updateNotificationContainer == null) {
        break missingId;
      }

      id = R.id.update_notification_exit_button;
      ImageView updateNotificationExitButton = ViewBindings.findChildViewById(rootView, id);
      if (updateNotificationExitButton == null) {
        break missingId;
      }

      id = R.id.update_notification_update_button;
      Button updateNotificationUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateNotificationUpdateButton == null) {
        break missingId;
      }

      return new UpdateNotificationBinding((ConstraintLayout) rootView, updateNotification,
          updateNotificationContainer, updateNotificationExitButton, updateNotificationUpdateButton);
    }
    // id still holds the ID of the failed lookup, since each step sets it before searching;
    // getResourceName turns it into the full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
