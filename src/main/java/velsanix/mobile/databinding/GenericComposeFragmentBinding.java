/*
 * Inflates the generic compose fragment layout and keeps typed references to its root and its
 * ComposeView, so a fragment can return the root from onCreateView and set content on the
 * ComposeView without looking views up.
 */
package velsanix.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import velsanix.mobile.R;

/**
 * View binding of res/layout/generic_compose_fragment.xml: a FrameLayout root holding the
 * ComposeView {@code compose_view} that a fragment sets its content on.
 */
public final class GenericComposeFragmentBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ComposeView composeView;

    private GenericComposeFragmentBinding(@NonNull FrameLayout rootView, @NonNull ComposeView composeView) {
        this.rootView = rootView;
        this.composeView = composeView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GenericComposeFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets layout params that fit it; attaching is left
        // to the branch below.
        View root = inflater.inflate(R.layout.generic_compose_fragment, parent, false);
        // The parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return new GenericComposeFragmentBinding((FrameLayout) root, root.findViewById(R.id.compose_view));
    }
}
