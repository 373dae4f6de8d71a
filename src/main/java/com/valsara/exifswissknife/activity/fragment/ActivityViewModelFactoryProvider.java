/*
 * Supplies the hosting activity's default ViewModel factory on demand, as a no-argument Kotlin
 * function, so a lazily created ViewModel is built by the same factory the activity uses.
 */
package com.valsara.exifswissknife.activity.fragment;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ActivityViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    final Fragment fragment;

    /**
     * The 0 passed to Lambda is the function's arity, which matches Function0's no-argument
     * invoke.
     */
    public ActivityViewModelFactoryProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // invoke may only run while it is attached; StartFragment defers the call by wrapping it
        // in a lazy.
        ComponentActivity activity = this.fragment.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        return activity.getDefaultViewModelProviderFactory();
    }
}
