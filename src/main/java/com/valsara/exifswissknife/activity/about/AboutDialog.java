package com.valsara.exifswissknife.activity.about;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.utils.AppUtils;

import com.valsara.exifswissknife.R;
import com.panaustikx.smartalert.SmartAlertDialog;
import com.panaustikx.smartalert.SmartAlertType;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Calendar;
import java.util.Locale;

public final class AboutDialog {

    private final SmartAlertDialog dialog;

    // Opens the privacy policy page when the privacy button is pressed
    static final class PrivacyClickListener extends Lambda implements Function1 {

        final AppCompatActivity context;

        PrivacyClickListener(AppCompatActivity context) {
            super(1);
            this.context = context;
        }

        /**
         * Reads the privacy URL from string resources at click time and passes it to
         * AppUtils.openUrl with the activity as context. The dialog argument is only null-checked,
         * and true is always returned to the dialog.
         */
        public final boolean onPrivacyClicked(SmartAlertDialog it) {
            Intrinsics.checkNotNullParameter(it, "it");
            String privacyUrl = context.getResources().getString(R.string.PrivacyURL);
            Intrinsics.checkNotNullExpressionValue(privacyUrl, "context.resources.getString(R.string.PrivacyURL)");
            AppUtils.openUrl(context, privacyUrl);
            return true;
        }

        /**
         * Kotlin Function1 entry point that SmartAlertDialog calls; the cast makes any argument
         * that is not a SmartAlertDialog fail with ClassCastException.
         */
        @Override
        public Object invoke(Object o) {
            return onPrivacyClicked((SmartAlertDialog) o);
        }
    }

    public AboutDialog(AppCompatActivity context, String version) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(version, "version");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Locale locale = Locale.getDefault();
        String copyrightFormat = context.getResources().getString(R.string.Copyright);
        Intrinsics.checkNotNullExpressionValue(copyrightFormat, "context.resources.getString(R.string.Copyright)");
        String copyright = String.format(locale, copyrightFormat, version, 2020, year);
        Intrinsics.checkNotNullExpressionValue(copyright, "java.lang.String.format(locale, format, *args)");
        // Inflated with no parent view; the dialog attaches it later through setCustomView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_about, null, false);
        View copyrightText = dialogView.findViewById(R.id.copyrightText);
        Intrinsics.checkNotNullExpressionValue(copyrightText, "dialogView.findViewById<…View>(R.id.copyrightText)");
        ((TextView) copyrightText).setText(copyright);
        View credits = dialogView.findViewById(R.id.credits);
        Intrinsics.checkNotNullExpressionValue(credits, "dialogView.findViewById<TextView>(R.id.credits)");
        ((TextView) credits).setMovementMethod(LinkMovementMethod.getInstance());
        SmartAlertDialog alert = new SmartAlertDialog(context, SmartAlertType.CustomImage, true, true);
        alert.setCustomImage(R.drawable.about);
        alert.setTitle(R.string.AboutTitle);
        alert.setCustomView(dialogView);
        alert.setPositiveButton(R.string.okButton, null);
        dialog = alert;
        if (AppUtils.shouldShowPrivacy(context)) {
            dialog.setNeutralButton(R.string.Privacy, new PrivacyClickListener(context));
        }
    }

    public final void show() {
        dialog.show();
    }
}
