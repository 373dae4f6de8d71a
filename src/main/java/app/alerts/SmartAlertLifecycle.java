/*
 * Queues alert dialogs and shows them one at a time on the AppCompatActivity most recently
 * resumed, driven by activity lifecycle callbacks. enqueueAlert appends to a first-in-first-out
 * list and calls tryShowAlert. A resume records the activity and tries again, and each dialog's
 * dismiss callback clears the showing flag and tries the next alert. The showing flag and
 * currentActivity are the shared state that gate every attempt. The constructor also reads the
 * package version name once to set the test-build flag.
 */
package app.alerts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.AlertDefaults;

import com.panaustikx.smartalert.SmartAlertDialog;
import com.panaustikx.smartalert.SmartAlertType;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class SmartAlertLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * True while a dialog from this queue is open; only the dismiss callback resets it.
     */
    private boolean showing;

    /**
     * Null until an AppCompatActivity resumes, and null again after that activity is destroyed.
     */
    private AppCompatActivity currentActivity;

    /**
     * Alerts wait here in arrival order until an activity is known and no dialog is open.
     */
    private final ArrayList<PendingAlert> pendingAlerts = new ArrayList<>(2);

    private boolean testBuild;

    private final class PendingAlert {
        private final int titleRes;

        private final int messageRes;

        private final SmartAlertType type;

        public PendingAlert(int titleRes, int messageRes, SmartAlertType type) {
            Intrinsics.checkNotNullParameter(type, "type");
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.type = type;
        }

        public final int getMessageRes() {
            return this.messageRes;
        }

        public final int getTitleRes() {
            return this.titleRes;
        }

        public final SmartAlertType getType() {
            return this.type;
        }
    }

    public SmartAlertLifecycle(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        Context applicationContext = application.getApplicationContext();
        // Any exception from the lookup is swallowed, leaving testBuild false; the "-T" match is
        // case-sensitive.
        try {
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context");
            String versionName = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
            Intrinsics.checkNotNullExpressionValue(versionName, "pInfo.versionName");
            // test builds carry "-T" in their version name
            if (StringsKt.contains(versionName, "-T", false)) {
                this.testBuild = true;
            }
        } catch (Exception ignored) {
        }
    }

    public static final void showNextAlert(SmartAlertLifecycle smartAlertLifecycle) {
        smartAlertLifecycle.tryShowAlert();
    }

    public static final void setShowing(SmartAlertLifecycle smartAlertLifecycle, boolean showing) {
        smartAlertLifecycle.showing = showing;
    }

    private final void tryShowAlert() {
        // The showing check comes first so an open dialog is never replaced; with no activity, the
        // alert stays queued for the next resume.
        if (this.showing) {
            return;
        }
        AppCompatActivity activity = this.currentActivity;
        if (activity == null || this.pendingAlerts.isEmpty()) {
            return;
        }
        this.showing = true;
        // Takes the oldest alert: with A then B queued, A shows now and B waits for A's dismissal.
        PendingAlert pendingAlert = this.pendingAlerts.remove(0);
        Intrinsics.checkNotNullExpressionValue(pendingAlert, "complains.removeAt(0)");
        final SmartAlertDialog dialog = new SmartAlertDialog(activity, pendingAlert.getType(), true, true);
        dialog.setTitle(pendingAlert.getTitleRes());
        dialog.setMessage(pendingAlert.getMessageRes());
        dialog.setPositiveButton(AlertDefaults.defaultButton, null);
        // once an alert is closed, the next queued one may be shown
        final class DismissCallback extends Lambda implements Function1 {
            DismissCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                onDismissed((SmartAlertDialog) o);
                return Unit.INSTANCE;
            }

            public final void onDismissed(SmartAlertDialog it) {
                Intrinsics.checkNotNullParameter(it, "it");
                // The flag must be cleared before showNextAlert; otherwise tryShowAlert returns at
                // its first check and the queue stalls.
                setShowing(SmartAlertLifecycle.this, false);
                showNextAlert(SmartAlertLifecycle.this);
            }
        }
        dialog.setOnDismiss(new DismissCallback());
        dialog.show();
    }

    public final void enqueueAlert(int titleRes, int messageRes, SmartAlertType dialogType) {
        Intrinsics.checkNotNullParameter(dialogType, "dialogType");
        // With no activity known or a dialog open, the alert only waits in the queue.
        this.pendingAlerts.add(new PendingAlert(titleRes, messageRes, dialogType));
        tryShowAlert();
    }

    public final AppCompatActivity getCurrentActivity() {
        return this.currentActivity;
    }

    public final boolean isTestBuild() {
        return this.testBuild;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Only the tracked activity clears the reference; destroying another activity leaves the
        // target in place.
        if (Intrinsics.areEqual(activity, this.currentActivity)) {
            this.currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Other activity kinds are ignored and keep the previous target; a resume also shows a
        // waiting alert.
        if (activity instanceof AppCompatActivity) {
            this.currentActivity = (AppCompatActivity) activity;
            tryShowAlert();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }
}
