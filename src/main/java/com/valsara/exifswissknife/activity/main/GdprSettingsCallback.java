/*
 * A shared, stateless three-argument callback for the consent dialog that ignores the choices and
 * reopens the dialog's settings; the drawer's GDPR entry passes it.
 */
package com.valsara.exifswissknife.activity.main;

import app.common.ads.gdpr.GdprConsentDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class GdprSettingsCallback extends Lambda implements Function3 {
	public static final GdprSettingsCallback INSTANCE = new GdprSettingsCallback();

	GdprSettingsCallback() {
		super(3);
	}

	@Override
	public Object invoke(Object p1, Object p2, Object p3) {
		openGdprSettings((GdprConsentDialog) p1, (String) p2, (String) p3);
		return Unit.INSTANCE;
	}

	public final void openGdprSettings(GdprConsentDialog helper, String choice, String previousChoice) {
		Intrinsics.checkNotNullParameter(helper, "helper");
		// Only the helper and the current choice are null-checked; a null previous choice is
		// accepted.
		Intrinsics.checkNotNullParameter(choice, "<anonymous parameter 1>");
		helper.openSettings(null);
	}
}
