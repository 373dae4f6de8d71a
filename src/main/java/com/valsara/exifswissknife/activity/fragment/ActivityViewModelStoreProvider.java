/*
 * Hands out the hosting activity's ViewModelStore as a no-argument Kotlin function. When it is
 * paired with the factory provider, fragments that ask for the same ViewModel class receive the
 * instance kept by the activity instead of one of their own.
 */
package com.valsara.exifswissknife.activity.fragment;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ActivityViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final Fragment fragment;

    public ActivityViewModelStoreProvider(Fragment fragment) {
        // The 0 is the arity given to Lambda, which matches the parameterless invoke of Function0.
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        ComponentActivity activity = this.fragment.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        // The store lives as long as the activity, so a ViewModel fetched through it outlasts the
        // fragment's view being destroyed and recreated.
        ViewModelStore viewModelStore = activity.getViewModelStore();
        Intrinsics.checkExpressionValueIsNotNull(viewModelStore, "requireActivity().viewModelStore");
        return viewModelStore;
    }
}
