/*
 * Click handler that finishes the main drawer activity starting from a context that may be wrapped
 * in several ContextWrapper layers.
 */
package com.valsara.exifswissknife.activity.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.valsara.exifswissknife.activity.main.MainDrawerActivity;

import kotlin.jvm.internal.Intrinsics;

// Walks the context wrappers up to the hosting MainDrawerActivity and finishes it.
final class FinishActivityClickListener implements View.OnClickListener {
    final Context ctx;

    FinishActivityClickListener(Context context) {
        this.ctx = context;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.ctx;
        MainDrawerActivity mainDrawerActivity;
        // Each pass either stops at the activity or peels off one wrapper layer; a context that is
        // neither ends the walk with null, and the click then does nothing.
        while (true) {
            if (context instanceof MainDrawerActivity) {
                mainDrawerActivity = (MainDrawerActivity) context;
                break;
            } else if (context instanceof ContextWrapper) {
                // If a wrapper has no base context, the not-null check throws instead of letting
                // the walk end quietly.
                context = ((ContextWrapper) context).getBaseContext();
                Intrinsics.checkExpressionValueIsNotNull(context, "ctx.baseContext");
            } else {
                mainDrawerActivity = null;
                break;
            }
        }
        if (mainDrawerActivity != null) {
            mainDrawerActivity.finish();
        }
    }
}
