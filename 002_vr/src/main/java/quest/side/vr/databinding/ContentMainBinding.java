/*
 * Binds the content_main layout. bind requires only the nav host fragment container. The bottom
 * and side navigation views are looked up but stored even when absent, so either field can be
 * null. The root is kept as a plain View, so any root type binds without a cast.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import quest.side.vr.R;

/**
 * ContentMainBinding
 *
 * View binding for content_main.xml.
 */
public final class ContentMainBinding implements ViewBinding {
    /**
     * Kept as a plain View; bind stores the argument without a cast, so the root cannot cause a
     * ClassCastException.
     */
    private final View rootView;

    // BottomNavigationView
    public final BottomNavigationView bottomNavView;

    // FragmentContainerView (nav_host_fragment_content_main)
    public final FragmentContainerView navHostFragmentContentMain;

    // NavigationView
    public final NavigationView navView;

    private ContentMainBinding(
        View rootView,
        BottomNavigationView bottomNavView,
        FragmentContainerView navHostFragmentContentMain,
        NavigationView navView
    ) {
        this.rootView = rootView;
        this.bottomNavView = bottomNavView;
        this.navHostFragmentContentMain = navHostFragmentContentMain;
        this.navView = navView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ContentMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attach stays false here so that the inflated root, not the parent, reaches bind. With
        // attachToParent true, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The search covers descendants of the root. A child whose ID matches but whose class differs
     * from the declared field type raises ClassCastException at the assignment.
     */
    @NonNull
    public static ContentMainBinding bind(@NonNull View rootView) {
        // bottom_nav_view (optional)
        BottomNavigationView bottomNavView =
            ViewBindings.findChildViewById(rootView, R.id.bottom_nav_view);

        // nav_host_fragment_content_main
        FragmentContainerView navHostFragmentContentMain =
            ViewBindings.findChildViewById(rootView, R.id.nav_host_fragment_content_main);
        // The only required view; its absence throws before navView is looked up.
        if (navHostFragmentContentMain == null) {
            throw missing(rootView, R.id.nav_host_fragment_content_main);
        }

        // nav_view (optional)
        NavigationView navView =
            ViewBindings.findChildViewById(rootView, R.id.nav_view);

        return new ContentMainBinding(
            rootView,
            bottomNavView,
            navHostFragmentContentMain,
            navView
        );
    }

    /**
     * Returning the exception lets each caller write throw missing(...), so bind visibly ends at
     * that call. The message carries the ID's full resource name.
     */
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
