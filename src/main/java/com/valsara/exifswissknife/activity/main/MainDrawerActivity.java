/*
 * Main screen that hosts one fragment at a time in the fragment container and drives shared UI
 * from a view model. onCreate binds three observers: a run count toggles the progress bar,
 * messages fill the progress text, and app-wide errors appear as dialogs. Back presses go first to
 * an open drawer, then to a fragment that handles back itself, then to the back stack, finishing
 * on the last entry. When a folder-access picker returns, the pending task kept on the application
 * companion is read, cleared and resumed on the fragment that fits it.
 */
package com.valsara.exifswissknife.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelLazy;

import app.exiftool.ExifToolKt;
import app.livedata.NonNullObserver;
import app.livedata.NullCheckingObserver;
import app.storage.FolderAccessRequest;
import app.storage.StorageManagerKt;
import ui.ids.ViewIds;
import app.model.AppModelKt;
import app.media.model.MediaBean;

import com.valsara.exifswissknife.R;
import com.valsara.exifswissknife.activity.fragment.FolderSaveFragment;
import com.valsara.exifswissknife.activity.fragment.console.ConsoleFragment;
import com.valsara.exifswissknife.activity.fragment.exif.ExifFragment;
import com.valsara.exifswissknife.application.AppApplication;
import com.panaustikx.smartalert.SmartAlertDialog;
import com.panaustikx.smartalert.SmartAlertType;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import java.util.HashMap;
import java.util.List;

public final class MainDrawerActivity extends DrawerBaseActivity {

	private class ProgressObserver extends Lambda implements Function1 {
		ProgressObserver() {
			super(1);
		}

		@Override
		public Object invoke(Object p1) {
			updateProgress(((Number) p1).intValue());
			return Unit.INSTANCE;
		}

		/**
		 * Example: a count of 2 shows the bar and leaves the text alone; 0 hides both the bar and
		 * the text.
		 */
		public final void updateProgress(int runCount) {
			ProgressBar progressBar = (ProgressBar) findCachedView(ViewIds.waitProgress);
			Intrinsics.checkNotNullExpressionValue(progressBar, "waitProgress");
			// INVISIBLE keeps the bar's layout space while hidden. The text is only
			// hidden here; only the message observer shows it again.
			int visibility = View.INVISIBLE;
			if (runCount == 0) {
				TextView textView = (TextView) findCachedView(ViewIds.textProgress);
				Intrinsics.checkNotNullExpressionValue(textView, "textProgress");
				textView.setVisibility(visibility);
			} else {
				visibility = View.VISIBLE;
			}
			progressBar.setVisibility(visibility);
		}
	}

	private class MessageObserver extends Lambda implements Function1 {
		MessageObserver() {
			super(1);
		}

		@Override
		public Object invoke(Object p1) {
			showMessage((String) p1);
			return Unit.INSTANCE;
		}

		/**
		 * An empty message hides the progress text; any other message is written there and made
		 * visible.
		 */
		public final void showMessage(String message) {
			Intrinsics.checkNotNullParameter(message, "it");
			if (message.hashCode() == 0 && message.equals("")) {
				TextView textView = (TextView) MainDrawerActivity.this.findCachedView(ViewIds.textProgress);
				Intrinsics.checkNotNullExpressionValue(textView, "textProgress");
				textView.setVisibility(View.INVISIBLE);
				return;
			}
			TextView textView = (TextView) MainDrawerActivity.this.findCachedView(ViewIds.textProgress);
			Intrinsics.checkNotNullExpressionValue(textView, "textProgress");
			textView.setVisibility(View.VISIBLE);
			TextView messageView = (TextView) MainDrawerActivity.this.findCachedView(ViewIds.textProgress);
			Intrinsics.checkNotNullExpressionValue(messageView, "textProgress");
			messageView.setText(message);
		}
	}

	private class ErrorObserver extends Lambda implements Function1 {
		ErrorObserver() {
			super(1);
		}

		@Override
		public Object invoke(Object p1) {
			showError((Exception) p1);
			return Unit.INSTANCE;
		}

		public final void showError(Exception error) {
			Intrinsics.checkNotNullParameter(error, "it");
			SmartAlertDialog dialog = new SmartAlertDialog(MainDrawerActivity.this, SmartAlertType.Error, true, false, true);

			dialog.setTitle("Error");
			// Falls back from the localized message to the plain message to a fixed text, so the
			// dialog always has a body.
			String mess = error.getLocalizedMessage();
			if (mess == null) {
				mess = error.getMessage();
			}
			if (mess == null) {
				mess = "Unexpected error. No available detail ;-((";
			}
			dialog.setMessage(mess);

			dialog.setPositiveButton(R.string.ok, null);
			dialog.show();
		}
	}

	/**
	 * This class's own view cache; lookups made by the base class also land here because
	 * findCachedView is overridden.
	 */
	private HashMap viewCache2;
	/**
	 * Built lazily from the activity's ViewModelStore and default factory; the first read happens
	 * in onCreate, and later reads return the instance the store holds.
	 */
	private final Lazy viewModel;

	public MainDrawerActivity() {
		this.viewModel = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(MainViewModel.class),
				new ViewModelStoreProvider(this),
				new ActivityViewModelFactory(this));
	}

	private final MainViewModel getViewModel() {
		return (MainViewModel) this.viewModel.getValue();
	}

	@Override
	public View findCachedView(int id) {
		if (this.viewCache2 == null) {
			this.viewCache2 = new HashMap();
		}
		View view = (View) this.viewCache2.get(id);
		if (view == null) {
			view = findViewById(id);
			this.viewCache2.put(id, view);
		}
		return view;
	}

	public final void popOrFinish() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
		// Example: with three entries a press pops to two; with one entry the view model is set
		// busy and the activity finishes instead of leaving the container empty.
		if (fragmentManager.getBackStackEntryCount() <= 1) {
			getViewModel().setBusy(true);
			finish();
			return;
		}
		getSupportFragmentManager().popBackStack();
	}

	public final void clearBackStack() {
		// With a null name every entry is removed.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public final void showFragment(Fragment fragment, String tag) {
		Intrinsics.checkNotNullParameter(fragment, "fragment");
		FragmentManager fragmentManager = getSupportFragmentManager();
		Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
		FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
		Intrinsics.checkNotNullExpressionValue(beginTransaction, "beginTransaction()");
		// The tag names both the fragment and its back stack entry; each call adds one entry,
		// which popOrFinish counts.
		beginTransaction.setReorderingAllowed(true);
		// Fade is used for enter, exit and both pop directions.
		beginTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
		beginTransaction.replace(R.id.fragment, fragment, tag);
		beginTransaction.addToBackStack(tag);
		// commit only schedules the change; it runs later on the main thread.
		beginTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only these two request codes are accepted. Any other code throws; a cancelled picker
		// gives a null intent.
		boolean expected = requestCode == 315 || requestCode == 316;
		if (expected) {
			// The pending request is held on the application companion; if none is set, the result
			// is ignored.
			FolderAccessRequest permissionRequest = AppApplication.companion.getPermissionRequest();
			if (permissionRequest != null) {
				permissionRequest.onActivityResult(this, resultCode, intent, new ResultCallback());

			}


		} else {
			throw new IllegalArgumentException("Unexpected request code");
		}
	}

	private class ResultCallback extends Lambda implements Function2 {
		ResultCallback() {
			super(2);
		}

		@Override
		public Object invoke(Object p1, Object p2) {
			onResult(((Boolean) p1).booleanValue(), (Uri) p2);
			return Unit.INSTANCE;
		}

		public final void onResult(boolean granted, Uri uri) {
			AppApplication.Companion companion = AppApplication.companion;

			// Every pending field is read and cleared before the grant is checked, so a denied or
			// cancelled request leaves nothing behind for the next one.
			companion.setPermissionRequest(null);
			if (granted && uri != null) {
				// Persists read and write access to the picked folder across restarts.
				StorageManagerKt.getStorageManager(MainDrawerActivity.this).takePermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			List<MediaBean> list = companion.getMediaItems();
			companion.setMediaItems(null);
			boolean exitWhenDone = companion.isExitWhenDone();
			companion.setExitWhenDone(false);
			String path = companion.getCurrentPath();
			companion.setCurrentPath(null);
			// Without the grant the waiting task is dropped.
			if (!granted) {
				return;
			}
			// The task is routed first by which data is pending, then by fragment type. Example:
			// with both path and list pending while a ConsoleFragment is shown, the first branch
			// is taken, no ExifFragment is found and nothing happens, so the console is not reset.
			Fragment fragment = MainDrawerActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment);
			if (fragment != null) {
				Intrinsics.checkNotNullExpressionValue(fragment, "supportFragmentManager.f\u2026       ?: return@validate");
				if (path != null && list != null) {
					ExifFragment exifFragment = null;
					if (fragment instanceof ExifFragment) {
						exifFragment = ExifFragment.class.cast(fragment);
					}
					if (exifFragment != null) {
						exifFragment.startEraseGroup(list, path);
					}

				} else if (fragment instanceof ConsoleFragment) {
					ConsoleFragment console = ConsoleFragment.class.cast(fragment);
					if (console != null) {
						console.resetConsole();
					}

				} else if (list != null) {
					// A list without a path means a save; exitWhenDone is passed on unchanged.
					FolderSaveFragment saveFragment = null;
					if (fragment instanceof FolderSaveFragment) {
						saveFragment = FolderSaveFragment.class.cast(fragment);
					}
					if (saveFragment != null) {
						saveFragment.doSave(list, exitWhenDone);
					}

				}
			}


		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer consumes the back press.
		if (((DrawerLayout) findCachedView(ViewIds.drawer)).isDrawerOpen(GravityCompat.START)) {
			((DrawerLayout) findCachedView(ViewIds.drawer)).closeDrawer(GravityCompat.START);
			return;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		// Throws if the container holds no fragment.
		Intrinsics.checkNotNull(fragment);
		Intrinsics.checkNotNullExpressionValue(fragment, "supportFragmentManager.f\u2026mentById(R.id.fragment)!!");
		// A fragment that handles back takes over fully; popOrFinish is not called for it.
		if (fragment instanceof BackActionHandler) {
			((BackActionHandler) fragment).handleBack();
		} else {
			popOrFinish();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The observers are tied to this activity's lifecycle, so they are dropped at destroy and
		// need no manual removal.
		getViewModel().getRunCount().observe(this, new NullCheckingObserver(new ProgressObserver()));
		getViewModel().getMessages().observe(this, new NonNullObserver(new MessageObserver()));
		AppModelKt.appModel(this).getErrors().observe(this, new NonNullObserver(new ErrorObserver()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the ExifTool obtained for this context each time this activity instance is
		// destroyed.
		ExifToolKt.getExifTool(this).release();
	}
}
