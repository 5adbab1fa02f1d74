/*
 * Binds the login layout, whose root RelativeLayout doubles as the login field. bind casts the
 * root first, then requires three descendants: login_code, site_title and toolbar_logo. It throws
 * NullPointerException through missing at the first one absent.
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

/**
 * LoginBinding
 *
 * View binding for login.xml.
 */
public final class LoginBinding implements ViewBinding {
    /**
     * Same object as login; both are set from the single cast root.
     */
    private final RelativeLayout rootView;

    // <RelativeLayout id="login"> (root)
    public final RelativeLayout login;

    // <TextView id="login_code">
    public final TextView loginCode;

    // <TextView id="site_title">
    public final TextView siteTitle;

    // <ImageView id="toolbar_logo">
    public final ImageView toolbarLogo;

    private LoginBinding(
        RelativeLayout rootView,
        RelativeLayout login,
        TextView loginCode,
        TextView siteTitle,
        ImageView toolbarLogo
    ) {
        this.rootView = rootView;
        this.login = login;
        this.loginCode = loginCode;
        this.siteTitle = siteTitle;
        this.toolbarLogo = toolbarLogo;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attach false returns the layout root for bind; the parent, if any, only contributes
        // layout params. If attachToParent is true, addView runs and needs a non-null parent.
        View root = inflater.inflate(R.layout.login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginBinding bind(@NonNull View rootView) {
        // The cast happens before any lookup, so a root of another type fails with
        // ClassCastException before any required view is checked.
        RelativeLayout login = (RelativeLayout) rootView;

        // A view with this ID that is not a TextView raises ClassCastException at the assignment,
        // as the lookup's return type is inferred from the variable.
        TextView loginCode = ViewBindings.findChildViewById(rootView, R.id.login_code);
        if (loginCode == null) {
            throw missing(rootView, R.id.login_code);
        }

        TextView siteTitle = ViewBindings.findChildViewById(rootView, R.id.site_title);
        if (siteTitle == null) {
            throw missing(rootView, R.id.site_title);
        }

        ImageView toolbarLogo = ViewBindings.findChildViewById(rootView, R.id.toolbar_logo);
        if (toolbarLogo == null) {
            throw missing(rootView, R.id.toolbar_logo);
        }

        return new LoginBinding(
            login,
            login,
            loginCode,
            siteTitle,
            toolbarLogo
        );
    }

    /**
     * The message resolves the ID to its full resource name, such as one ending in id/login_code.
     */
    private static NullPointerException missing(@NonNull View root, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + root.getResources().getResourceName(id)
        );
    }
}
