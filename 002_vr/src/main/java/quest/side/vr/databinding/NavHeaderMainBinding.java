/*
 * Binds the nav_header_main layout, a LinearLayout root that holds an image and two text views.
 * bind casts the root, then looks up imageView, textView and textView2 in that order. It throws
 * NullPointerException from missing at the first one absent. On success the cast root fills both
 * rootView and headerNavView.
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

import quest.side.vr.CircularNetworkImageView;
import quest.side.vr.R;

/**
 * NavHeaderMainBinding
 *
 * View binding for nav_header_main.xml.
 */
public final class NavHeaderMainBinding implements ViewBinding {
    /**
     * Same object as headerNavView.
     */
    private final LinearLayout rootView;

    // <LinearLayout id="header_nav_view"> (root)
    public final LinearLayout headerNavView;

    // <quest.side.vr.CircularNetworkImageView id="imageView">
    public final CircularNetworkImageView imageView;

    // <TextView id="textView">
    public final TextView textView;

    // <TextView id="textView2">
    public final TextView textView2;

    private NavHeaderMainBinding(
        LinearLayout rootView,
        LinearLayout headerNavView,
        CircularNetworkImageView imageView,
        TextView textView,
        TextView textView2
    ) {
        this.rootView = rootView;
        this.headerNavView = headerNavView;
        this.imageView = imageView;
        this.textView = textView;
        this.textView2 = textView2;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NavHeaderMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attach false keeps the returned view as the layout root rather than the parent, which
        // bind requires. With attachToParent true, addView needs a non-null parent.
        View root = inflater.inflate(R.layout.nav_header_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NavHeaderMainBinding bind(@NonNull View rootView) {
        // Throws ClassCastException unless the root is a LinearLayout; this check precedes every
        // lookup.
        LinearLayout headerNavView = (LinearLayout) rootView;

        // The result is cast to CircularNetworkImageView at the assignment, so a view with this ID
        // of another class fails with ClassCastException rather than at the null check.
        CircularNetworkImageView imageView =
            ViewBindings.findChildViewById(rootView, R.id.imageView);
        if (imageView == null) {
            throw missing(rootView, R.id.imageView);
        }

        TextView textView =
            ViewBindings.findChildViewById(rootView, R.id.textView);
        if (textView == null) {
            throw missing(rootView, R.id.textView);
        }

        // A separate ID from textView; both must be present.
        TextView textView2 =
            ViewBindings.findChildViewById(rootView, R.id.textView2);
        if (textView2 == null) {
            throw missing(rootView, R.id.textView2);
        }

        return new NavHeaderMainBinding(
            headerNavView,
            headerNavView,
            imageView,
            textView,
            textView2
        );
    }

    /**
     * Returns the exception for the caller to throw. Its message carries the ID's full resource
     * name, for example one ending in id/textView2.
     */
    private static NullPointerException missing(@NonNull View root, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + root.getResources().getResourceName(id)
        );
    }
}
