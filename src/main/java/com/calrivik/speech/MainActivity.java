package com.calrivik.speech;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.EdgeToEdge$$ExternalSyntheticLambda0;
import androidx.activity.EdgeToEdge$enableEdgeToEdge$1$2;
import androidx.activity.EdgeToEdgeApi26;
import androidx.activity.EdgeToEdgeApi30;
import androidx.activity.EdgeToEdgeApi35;
import androidx.activity.SystemBarStyle;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.foundation.BorderKt$$ExternalSyntheticLambda1;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import kotlin.io.CloseableKt;

public final class MainActivity extends ComponentActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Edge-to-edge: transparent status bar, default scrims on the navigation bar
        SystemBarStyle statusBarStyle = new SystemBarStyle(0, 0, new BorderKt$$ExternalSyntheticLambda1((byte) 1));
        SystemBarStyle navigationBarStyle = new SystemBarStyle(EdgeToEdge.DefaultLightScrim, EdgeToEdge.DefaultDarkScrim, new BorderKt$$ExternalSyntheticLambda1((byte) 1));
        View decorView = getWindow().getDecorView();
        // The implementation is created once and cached in EdgeToEdge.Impl. Later activities reuse
        // it rather than checking the SDK level again.
        EdgeToEdgeApi30 edgeToEdge = EdgeToEdge.Impl;
        if (edgeToEdge == null) {
            if (Build.VERSION.SDK_INT >= 35) {
                edgeToEdge = new EdgeToEdgeApi35();
            } else {
                edgeToEdge = new EdgeToEdgeApi30();
            }
            EdgeToEdge.Impl = edgeToEdge;
        }
        EdgeToEdge$$ExternalSyntheticLambda0 applyStyles = new EdgeToEdge$$ExternalSyntheticLambda0(edgeToEdge, statusBarStyle, navigationBarStyle, this, decorView);
        ViewGroup decorGroup = (ViewGroup) decorView;
        boolean listenerAttached = false;
        // A child tagged with an EdgeToEdgeApi26 instance marks an existing helper. Finding one
        // keeps repeated calls from adding a second helper.
        for (int index = 0; index < decorGroup.getChildCount(); index++) {
            View child = decorGroup.getChildAt(index);
            // A null child inside the counted range is treated as an index error, not skipped.
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof EdgeToEdgeApi26) {
                listenerAttached = true;
                break;
            }
        }
        if (!listenerAttached) {
            // Invisible helper view that reapplies the styles on configuration changes
            Context context = decorGroup.getContext();
            View helper = new EdgeToEdge$enableEdgeToEdge$1$2(applyStyles, context);
            helper.setTag(edgeToEdge);
            helper.setVisibility(View.GONE);
            helper.setWillNotDraw(true);
            decorGroup.addView(helper);
        }
        // Applies the styles now, not only when the helper later sees a configuration change.
        applyStyles.run();
        edgeToEdge.adjustLayoutInDisplayCutoutMode(getWindow());

        // If the content root already holds a ComposeView, its content is replaced in place and no
        // new view is added.
        View firstChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeView existingView = firstChild instanceof ComposeView ? (ComposeView) firstChild : null;
        ComposableLambdaImpl content = MainActivityKt.lambda$629075409;
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        ComposeView composeView = new ComposeView(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent(content);
        View ownerView = getWindow().getDecorView();
        // Each owner tag is set only when the lookup returns null, so owners already present are
        // kept. This happens before setContentView so the view finds them when it attaches.
        if (ViewTreeLifecycleOwner.get_2(ownerView) == null) {
            ownerView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewTreeLifecycleOwner.get(ownerView) == null) {
            ownerView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (CloseableKt.get(ownerView) == null) {
            ownerView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(composeView, ComponentActivityKt.DefaultActivityContentLayoutParams);
    }
}
