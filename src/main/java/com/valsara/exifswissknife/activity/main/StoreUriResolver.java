/*
 * Maps any store key to the same string resource id, so the rating launcher gets one store link
 * whatever key it asks about.
 */
package com.valsara.exifswissknife.activity.main;

import com.valsara.exifswissknife.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StoreUriResolver extends Lambda implements Function1 {
	public static final StoreUriResolver INSTANCE = new StoreUriResolver();

	StoreUriResolver() {
		super(1);
	}

	@Override
	public Object invoke(Object p1) {
		// The int id is returned boxed, as the Function1 signature requires.
		return resolveStoreUri((String) p1);
	}

	public final int resolveStoreUri(String it) {
		Intrinsics.checkNotNullParameter(it, "it");
		return R.string.store_uri_g;
	}
}
