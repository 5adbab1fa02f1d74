/*
 * Wraps an inflated ack_app_lab_main layout so callers reach its video view, two buttons, switch
 * and summary text through typed fields. Both inflate overloads build the view tree and pass it to
 * bind. bind looks up each child by id in a fixed order and constructs the binding only when all
 * are found. Otherwise it throws a NullPointerException that names the first absent id.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class AckAppLabMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the root: bind takes it from the cast of rootView, not from an id lookup.
   */
  @NonNull
  public final LinearLayout ackAppLabContainer;

  @NonNull
  public final VideoView ackVideo;

  @NonNull
  public final Button ackVideoBack;

  @NonNull
  public final Button ackVideoContinue;

  @NonNull
  public final Switch ackVideoDontShow;

  @NonNull
  public final TextView summaryText;

  private AckAppLabMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ackAppLabContainer, @NonNull VideoView ackVideo,
      @NonNull Button ackVideoBack, @NonNull Button ackVideoContinue,
      @NonNull Switch ackVideoDontShow, @NonNull TextView summaryText) {
    this.rootView = rootView;
    this.ackAppLabContainer = ackAppLabContainer;
    this.ackVideo = ackVideo;
    this.ackVideoBack = ackVideoBack;
    this.ackVideoContinue = ackVideoContinue;
    this.ackVideoDontShow = ackVideoDontShow;
    this.summaryText = summaryText;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AckAppLabMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AckAppLabMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so its layout params apply, and attaching is done below. Passing
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.ack_app_lab_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AckAppLabMainBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      // The root must be a LinearLayout, else this cast throws ClassCastException before any child
      // lookup.
      LinearLayout ackAppLabContainer = (LinearLayout) rootView;

      id = R.id.ackVideo;
      // findChildViewById searches only the root's descendants and yields null when none has the
      // id.
      VideoView ackVideo = ViewBindings.findChildViewById(rootView, id);
      if (ackVideo == null) {
        break missingId;
      }

      id = R.id.ackVideoBack;
      Button ackVideoBack = ViewBindings.findChildViewById(rootView, id);
      if (ackVideoBack == null) {
        break missingId;
      }

      id = R.id.ackVideoContinue;
      Button ackVideoContinue = ViewBindings.findChildViewById(rootView, id);
      if (ackVideoContinue == null) {
        break missingId;
      }

      id = R.id.ackVideoDontShow;
      Switch ackVideoDontShow = ViewBindings.findChildViewById(rootView, id);
      if (ackVideoDontShow == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      return new AckAppLabMainBinding((LinearLayout) rootView, ackAppLabContainer, ackVideo,
          ackVideoBack, ackVideoContinue, ackVideoDontShow, summaryText);
    }
    // Example: if ackVideo was found but ackVideoBack was not, id still holds R.id.ackVideoBack,
    // and getResourceName turns it into the full resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
