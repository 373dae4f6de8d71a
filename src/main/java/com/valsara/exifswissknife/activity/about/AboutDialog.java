package com.valsara.exifswissknife.activity.about;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.e_2;

import app.common.utils.AppUtils;

import com.valsara.exifswissknife.R;
import com.panaustikx.smartalert.AlertType;
import com.panaustikx.smartalert.SmartAlertDialog;

import g.z.c.k;
import g.z.c.l;
import g.z.c.z;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public final class AboutDialog {

    private final SmartAlertDialog dialog;

    // Opens the privacy policy page when the privacy button is pressed
    static final class PrivacyClickListener extends l implements g.z.b.l {

        final e_2 context;

        PrivacyClickListener(e_2 context) {
            super(1);
            this.context = context;
        }

        public final boolean onPrivacyClicked(SmartAlertDialog it) {
            k.e(it, "it");
            e_2 activity = context;
            String privacyUrl = activity.getResources().getString(R.string.PrivacyURL);
            k.d(privacyUrl, "context.resources.getString(R.string.PrivacyURL)");
            AppUtils.openUrl(activity, privacyUrl);
            return true;
        }

        @Override
        public Object A(Object o) {
            return onPrivacyClicked((SmartAlertDialog) o);
        }
    }

    public AboutDialog(e_2 context, String version) {
        k.e(context, "context");
        k.e(version, "version");
        int year = Calendar.getInstance().get(1);
        z stringCompanion = z.a;
        Locale locale = Locale.getDefault();
        String copyrightFormat = context.getResources().getString(R.string.Copyright);
        k.d(copyrightFormat, "context.resources.getString(R.string.Copyright)");
        String copyright = String.format(locale, copyrightFormat, Arrays.copyOf(new Object[]{version, 2020, Integer.valueOf(year)}, 3));
        k.d(copyright, "java.lang.String.format(locale, format, *args)");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_about, null, false);
        View copyrightText = dialogView.findViewById(R.id.copyrightText);
        k.d(copyrightText, "dialogView.findViewById<…View>(R.id.copyrightText)");
        ((TextView) copyrightText).setText(copyright);
        View credits = dialogView.findViewById(R.id.credits);
        k.d(credits, "dialogView.findViewById<TextView>(R.id.credits)");
        ((TextView) credits).setMovementMethod(LinkMovementMethod.getInstance());
        SmartAlertDialog alert = new SmartAlertDialog(context, AlertType.CustomImage, true, true, false, 16, null);
        alert.setCustomImage(R.drawable.about);
        alert.setTitleRes(R.string.AboutTitle);
        alert.setCustomView(dialogView);
        SmartAlertDialog.setPositiveButton$default(alert, R.string.okButton, null, 2, null);
        dialog = alert;
        // The neutral privacy button is added only when this check passes; otherwise OK is the
        // dialog's only button.
        if (AppUtils.shouldShowPrivacy(context)) {
            dialog.setNeutralButton(R.string.Privacy, new PrivacyClickListener(context));
        }
    }

    public final void show() {
        dialog.show();
    }
}
