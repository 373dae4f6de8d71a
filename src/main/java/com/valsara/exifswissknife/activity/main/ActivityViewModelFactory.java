/*
 * Supplies the activity's default ViewModelProvider factory as a no-argument Kotlin function, so a
 * lazy view-model holder can fetch it only when the view model is first requested.
 */
package com.valsara.exifswissknife.activity.main;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityViewModelFactory extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
	final ComponentActivity activity;

	public ActivityViewModelFactory(ComponentActivity componentActivity) {
		super(0);
		this.activity = componentActivity;
	}

	@Override
	public final ViewModelProvider.Factory invoke() {
		return this.activity.getDefaultViewModelProviderFactory();
	}
}
