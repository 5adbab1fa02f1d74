/*
 * Wraps the view tree of the activity_main layout and exposes its named views as final fields. The
 * inflate overloads build the tree and pass its root to bind. bind casts the root, finds the app
 * bar child and binds it through AppBarMainBinding, then looks up the drawer and navigation views.
 * Only the app bar is required here; if it is absent, bind throws a NullPointerException that
 * names the ID.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import quest.side.vr.R;

/**
 * ActivityMainBinding
 *
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the same object as activityContainer, since bind passes the cast root for both.
     */
    private final RelativeLayout rootView;

    public final RelativeLayout activityContainer;
    public final AppBarMainBinding appBarMain;
    public final DrawerLayout drawerLayout;
    public final NavigationView navView;

    private ActivityMainBinding(
        RelativeLayout rootView,
        RelativeLayout activityContainer,
        AppBarMainBinding appBarMain,
        DrawerLayout drawerLayout,
        NavigationView navView
    ) {
        this.rootView = rootView;
        this.activityContainer = activityContainer;
        this.appBarMain = appBarMain;
        this.drawerLayout = drawerLayout;
        this.navView = navView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attach is forced false so that inflate returns the layout root itself rather than the
        // parent; a given parent still supplies layout params. With attachToParent true and a null
        // parent, addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Throws ClassCastException unless the root is a RelativeLayout.
        RelativeLayout activityContainer = (RelativeLayout) rootView;

        View appBarMainView = ViewBindings.findChildViewById(rootView, R.id.app_bar_main);
        if (appBarMainView == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(R.id.app_bar_main)
            );
        }
        AppBarMainBinding appBarMain = AppBarMainBinding.bind(appBarMainView);

        // Neither result is checked, so drawerLayout and navView are null when no descendant has
        // that ID.
        DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, R.id.drawer_layout);
        NavigationView navView = ViewBindings.findChildViewById(rootView, R.id.nav_view);

        return new ActivityMainBinding(
            activityContainer,
            activityContainer,
            appBarMain,
            drawerLayout,
            navView
        );
    }
}
