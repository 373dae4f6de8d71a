/*
 * View model that erases metadata from a list of media items. For each item it asks the app model
 * to write a single tag assignment, "All" set to an empty string, and it gathers any text produced
 * into one StringBuilder.
 */
package com.valsara.exifswissknife.activity.fragment.gallery;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.model.AppModelKt;
import app.media.model.MediaBean;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ExportViewModel extends AndroidViewModel {
    public ExportViewModel(Application application) {
        super(application);
        Intrinsics.checkParameterIsNotNull(application, "application");
    }

    public final String eraseMetadata(List<MediaBean> medias) {
        Intrinsics.checkParameterIsNotNull(medias, "medias");
        StringBuilder sb = new StringBuilder();
        for (MediaBean media : medias) {
            Application application = getApplication();
            Intrinsics.checkExpressionValueIsNotNull(application, "getApplication<Application>()");
            // All items share one StringBuilder, so the text written for each item accumulates in
            // list order.
            AppModelKt.appModel(application).writeTags(media, MapsKt.mapOf(TuplesKt.to("All", "")), sb);
        }
        // Returns null when nothing was written, which includes an empty list; otherwise it
        // returns all the gathered text.
        return sb.length() == 0 ? null : sb.toString();
    }
}
