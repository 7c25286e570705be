/*
 * Shows the Compose tree from MainActivityKt.rootContentLambda after edge-to-edge drawing is
 * enabled. If the content frame already holds a ComposeView, that view is reused. Otherwise a new
 * one is built, the decor view is tagged with this activity as its missing owners, and the new
 * view is installed.
 */
package com.calrivik.speech;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainActivity extends ComponentActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Edge-to-edge: transparent status bar, default scrims on the navigation bar
        EdgeToEdge.enable(this);

        // Only the first child of the content frame is checked; any other kind of view leads to a
        // fresh ComposeView.
        View firstChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeView existingView = firstChild instanceof ComposeView ? (ComposeView) firstChild : null;
        Function2<Composer, Integer, Unit> content = (Function2) MainActivityKt.rootContentLambda;
        if (existingView != null) {
            // A null parent context makes the composition run on the window's recomposer, not
            // under an enclosing composition.
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        ComposeView composeView = new ComposeView(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent(content);
        View ownerView = getWindow().getDecorView();
        // The ComposeView looks these owners up from the view tree when it attaches, so they must
        // be set before setContentView; owners that are already present are left as they are.
        if (ViewTreeLifecycleOwner.get(ownerView) == null) {
            ownerView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewTreeViewModelStoreOwner.get(ownerView) == null) {
            ownerView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (ViewTreeSavedStateRegistryOwner.get(ownerView) == null) {
            ownerView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(composeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
