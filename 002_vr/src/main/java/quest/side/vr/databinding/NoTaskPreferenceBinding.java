/*
 * Binds the no_task_preference layout: a LinearLayout with a back button, an icon and a title.
 * bind requires all three descendants and checks them in that order. It throws
 * NullPointerException from missing at the first one absent, and the root cast runs last.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

/**
 * NoTaskPreferenceBinding
 *
 * View binding for no_task_preference.xml.
 */
public final class NoTaskPreferenceBinding implements ViewBinding {

    /**
     * Returned by getRoot; holds the cast root passed to bind.
     */
    private final LinearLayout rootView;

    // <Button id="back">
    public final Button back;

    // <ImageView id="icon">
    public final ImageView icon;

    // <TextView id="title">
    public final TextView title;

    private NoTaskPreferenceBinding(
        LinearLayout rootView,
        Button back,
        ImageView icon,
        TextView title
    ) {
        this.rootView = rootView;
        this.back = back;
        this.icon = icon;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NoTaskPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NoTaskPreferenceBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // With attach false, inflate yields the layout root that bind searches. With
        // attachToParent true and a null parent, addView throws NullPointerException.
        View root = inflater.inflate(R.layout.no_task_preference, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NoTaskPreferenceBinding bind(@NonNull View rootView) {
        // findChildViewById searches below the root, so a root that itself carries this ID is not
        // matched.
        Button back = ViewBindings.findChildViewById(rootView, R.id.back);
        if (back == null) {
            throw missing(rootView, R.id.back);
        }

        ImageView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
        if (icon == null) {
            throw missing(rootView, R.id.icon);
        }

        TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
        if (title == null) {
            throw missing(rootView, R.id.title);
        }

        // A root that is not a LinearLayout fails here with ClassCastException, after all three
        // views were found.
        return new NoTaskPreferenceBinding(
            (LinearLayout) rootView,
            back,
            icon,
            title
        );
    }

    /**
     * For example, with R.id.back absent, the message ends with that ID's full resource name, one
     * ending in id/back.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
