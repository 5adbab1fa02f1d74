/*
 * Binds the install_task_preference layout: a LinearLayout row with an icon, a title, a summary, a
 * progress bar, two buttons and a widget frame. bind checks all seven descendants in a fixed order
 * and stops at the first one absent with a NullPointerException from missing. Only after every
 * lookup succeeds is the root cast and the binding built. Callers therefore get non-null
 * references in every field, or no binding at all.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

/**
 * InstallTaskPreferenceBinding
 *
 * View binding for install_task_preference.xml.
 */
public final class InstallTaskPreferenceBinding implements ViewBinding {
    /**
     * Returned by getRoot; set from the cast argument of bind.
     */
    private final LinearLayout rootView;

    // <Button id="cancelRetry">
    public final Button cancelRetry;

    // <ImageView id="icon">
    public final ImageView icon;

    // <ProgressBar id="progressBar">
    public final ProgressBar progressBar;

    // <Button id="skip">
    public final Button skip;

    // <TextView id="summary">
    public final TextView summary;

    // <TextView id="title">
    public final TextView title;

    // <LinearLayout id="widget_frame">
    public final LinearLayout widgetFrame;

    /**
     * Private, so instances come only from bind, reached directly or through inflate.
     */
    private InstallTaskPreferenceBinding(
        LinearLayout rootView,
        Button cancelRetry,
        ImageView icon,
        ProgressBar progressBar,
        Button skip,
        TextView summary,
        TextView title,
        LinearLayout widgetFrame
    ) {
        this.rootView = rootView;
        this.cancelRetry = cancelRetry;
        this.icon = icon;
        this.progressBar = progressBar;
        this.skip = skip;
        this.summary = summary;
        this.title = title;
        this.widgetFrame = widgetFrame;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InstallTaskPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InstallTaskPreferenceBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // With attach false, inflate returns the layout's root so that bind can search it; a
        // non-null parent still provides layout params. With attachToParent true and a null
        // parent, addView throws NullPointerException.
        View root = inflater.inflate(R.layout.install_task_preference, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in declaration order. If both cancelRetry and icon are absent, only cancelRetry
     * is reported, because the first throw ends the method.
     */
    @NonNull
    public static InstallTaskPreferenceBinding bind(@NonNull View rootView) {
        // cancelRetry
        Button cancelRetry = ViewBindings.findChildViewById(rootView, R.id.cancelRetry);
        if (cancelRetry == null) {
            throw missing(rootView, R.id.cancelRetry);
        }

        // icon
        ImageView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
        if (icon == null) {
            throw missing(rootView, R.id.icon);
        }

        // progressBar
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progressBar);
        if (progressBar == null) {
            throw missing(rootView, R.id.progressBar);
        }

        // skip
        Button skip = ViewBindings.findChildViewById(rootView, R.id.skip);
        if (skip == null) {
            throw missing(rootView, R.id.skip);
        }

        // summary
        TextView summary = ViewBindings.findChildViewById(rootView, R.id.summary);
        if (summary == null) {
            throw missing(rootView, R.id.summary);
        }

        // title
        TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
        if (title == null) {
            throw missing(rootView, R.id.title);
        }

        // widget_frame
        LinearLayout widgetFrame = ViewBindings.findChildViewById(rootView, R.id.widget_frame);
        if (widgetFrame == null) {
            throw missing(rootView, R.id.widget_frame);
        }

        // The root is cast last, so a root that is not a LinearLayout raises ClassCastException
        // only after all seven views were found.
        return new InstallTaskPreferenceBinding(
            (LinearLayout) rootView,
            cancelRetry,
            icon,
            progressBar,
            skip,
            summary,
            title,
            widgetFrame
        );
    }

    /**
     * Builds the exception but does not throw it. getResourceName turns the numeric ID into a full
     * name, such as one ending in id/widget_frame, so the message names the layout element rather
     * than a raw number.
     */
    private static NullPointerException missing(@NonNull View root, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + root.getResources().getResourceName(id)
        );
    }
}
