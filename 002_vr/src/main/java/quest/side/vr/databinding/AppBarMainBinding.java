/*
 * Binds the app_bar_main layout, whose root is a CoordinatorLayout, to typed fields. bind looks up
 * four required descendants in order: container, content_main, site_title_1 and toolbar. The first
 * one absent ends binding with a NullPointerException built by missing. The content_main child is
 * handed to ContentMainBinding.bind, so this binding carries a nested binding for that part of the
 * tree.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

/**
 * AppBarMainBinding
 *
 * View binding for app_bar_main.xml.
 */
public final class AppBarMainBinding implements ViewBinding {
    /**
     * Same object as coordinatorLayout; getRoot returns it.
     */
    private final CoordinatorLayout rootView;

    // <RelativeLayout id="container">
    public final RelativeLayout container;

    // <include layout="content_main" id="content_main"/>
    public final ContentMainBinding contentMain;

    // <CoordinatorLayout id="coordinator_layout">
    public final CoordinatorLayout coordinatorLayout;

    // <TextView id="site_title_1">
    public final TextView siteTitle1;

    // <androidx.appcompat.widget.Toolbar id="toolbar">
    public final Toolbar toolbar;

    private AppBarMainBinding(
        CoordinatorLayout rootView,
        RelativeLayout container,
        ContentMainBinding contentMain,
        CoordinatorLayout coordinatorLayout,
        TextView siteTitle1,
        Toolbar toolbar
    ) {
        this.rootView = rootView;
        this.container = container;
        this.contentMain = contentMain;
        this.coordinatorLayout = coordinatorLayout;
        this.siteTitle1 = siteTitle1;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AppBarMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AppBarMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflating with attach false returns the layout's own root for bind, while a non-null
        // parent still shapes its layout params. Attaching afterwards requires parent to be
        // non-null.
        View root = inflater.inflate(R.layout.app_bar_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AppBarMainBinding bind(@NonNull View rootView) {
        // container
        RelativeLayout container = ViewBindings.findChildViewById(rootView, R.id.container);
        if (container == null) {
            throw missing(rootView, R.id.container);
        }

        // content_main
        View contentMainView = ViewBindings.findChildViewById(rootView, R.id.content_main);
        if (contentMainView == null) {
            throw missing(rootView, R.id.content_main);
        }
        // The nested bind throws if its required nav host view is absent, so a broken inner layout
        // also fails here.
        ContentMainBinding contentMain = ContentMainBinding.bind(contentMainView);

        // coordinator_layout (root view itself)
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

        // site_title_1
        TextView siteTitle1 = ViewBindings.findChildViewById(rootView, R.id.site_title_1);
        if (siteTitle1 == null) {
            throw missing(rootView, R.id.site_title_1);
        }

        // toolbar
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
        if (toolbar == null) {
            throw missing(rootView, R.id.toolbar);
        }

        // The cast root fills both the rootView and coordinatorLayout slots.
        return new AppBarMainBinding(
            coordinatorLayout,
            container,
            contentMain,
            coordinatorLayout,
            siteTitle1,
            toolbar
        );
    }

    /**
     * Only builds the exception; callers throw it. The message resolves the ID to its full
     * resource name, which for R.id.toolbar is a string of the form package:id/toolbar.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
            "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
