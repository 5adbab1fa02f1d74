/*
 * Binds the status_bar layout, a RelativeLayout root holding one text view. bind casts the root,
 * requires status_bar_text beneath it, and stores the cast root as both rootView and statusBar.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

/**
 * StatusBarBinding
 *
 * View binding for status_bar.xml.
 */
public final class StatusBarBinding implements ViewBinding {
    /**
     * Same object as statusBar.
     */
    private final RelativeLayout rootView;

    // <RelativeLayout id="status_bar"> (root)
    public final RelativeLayout statusBar;

    // <TextView id="status_bar_text">
    public final TextView statusBarText;

    private StatusBarBinding(
        RelativeLayout rootView,
        RelativeLayout statusBar,
        TextView statusBarText
    ) {
        this.rootView = rootView;
        this.statusBar = statusBar;
        this.statusBarText = statusBarText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static StatusBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static StatusBarBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attach false returns the layout root for bind. With attachToParent true, parent must be
        // non-null, since addView is called on it.
        View root = inflater.inflate(R.layout.status_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StatusBarBinding bind(@NonNull View rootView) {
        // Throws ClassCastException before the lookup if the root is not a RelativeLayout.
        RelativeLayout statusBar = (RelativeLayout) rootView;

        TextView statusBarText =
            ViewBindings.findChildViewById(rootView, R.id.status_bar_text);
        // The sole required child; if it is absent, bind throws a NullPointerException naming its
        // full resource ID.
        if (statusBarText == null) {
            throw missing(rootView, R.id.status_bar_text);
        }

        return new StatusBarBinding(
            statusBar,
            statusBar,
            statusBarText
        );
    }

    /**
     * Returns the exception so that the caller's throw ends bind. getResourceName gives a full
     * name such as one ending in id/status_bar_text.
     */
    private static NullPointerException missing(@NonNull View root, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + root.getResources().getResourceName(id)
        );
    }
}
