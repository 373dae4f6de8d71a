/*
 * Startup screen that waits for two independent signals, a selected media folder from the app
 * model and a result code from the exif tool, and opens the gallery only once both are present.
 * Each LiveData observer records its value in a field and then calls handleReady, which checks
 * both fields, so the signals may arrive in either order. A result code of -1 instead shows an
 * error message, the tool's message text and an exit button that finishes the activity. Views are
 * looked up through a per-view cache that is cleared when the view is destroyed.
 */
package com.valsara.exifswissknife.activity.fragment;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;

import app.exiftool.ExifToolKt;
import app.livedata.NullCheckingObserver;
import app.model.AppModelKt;
import app.media.model.MediaFolder;

import com.valsara.exifswissknife.R;
import com.valsara.exifswissknife.activity.fragment.gallery.GalleryFragment;
import com.valsara.exifswissknife.activity.main.MainViewModel;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import java.util.HashMap;

public final class StartFragment extends Fragment {
    private final NullCheckingObserver<Integer> resultCodeObserver;
    /**
     * Last code reported by the tool; it stays 0 until the first code arrives, and only the value
     * 1 lets the gallery open.
     */
    private int resultCode;
    private final Observer<MediaFolder> mediaObserver;
    /**
     * Folder last reported by the app model; it stays null until one arrives.
     */
    private MediaFolder pendingMedia;
    /**
     * Maps a view id to the view found for it; the map is created on first lookup and emptied in
     * onDestroyView.
     */
    private HashMap viewCache;

    /**
     * Scoped to the activity through the two providers, so this fragment shares the activity's
     * MainViewModel; the model is created on the first getValue call.
     */
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(MainViewModel.class), new ActivityViewModelStoreProvider(this), new ActivityViewModelFactoryProvider(this));
    public StartFragment() {
        super(R.layout.fragment_start);
        this.resultCodeObserver = new NullCheckingObserver<>(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer num) {
                invoke(num.intValue());
                return Unit.INSTANCE;
            }

            // The code is stored before branching so that handleReady can read it, and any code
            // other than -1 or 1 is only stored. Example: a 1 arriving before any folder stores 1,
            // and the gallery waits until the folder observer fires.
            public final void invoke(int code) {
                StartFragment.this.resultCode = code;
                if (code == -1) {
                    StartFragment.this.handleFailure();
                } else if (code == 1) {
                    StartFragment.this.handleReady();
                }
            }
        });
        this.mediaObserver = new Observer<MediaFolder>() {
            @Override
            public final void onChanged(MediaFolder media) {
                // Storing the folder before calling handleReady lets a folder that arrives first
                // wait for the code.
                StartFragment.this.pendingMedia = media;
                StartFragment.this.handleReady();
            }
        };
    }

    /**
     * Static accessors that let other classes reach this fragment's private handlers and fields.
     */
    public static final void access$handleFailure(StartFragment fragment) {
        fragment.handleFailure();
    }

    public static final void access$handleReady(StartFragment fragment) {
        fragment.handleReady();
    }

    public static final void access$setResultCode$p(StartFragment fragment, int resultCode) {
        fragment.resultCode = resultCode;
    }

    public static final void access$setPendingMedia$p(StartFragment fragment, MediaFolder mediaFolder) {
        fragment.pendingMedia = mediaFolder;
    }

    private final MainViewModel getViewModel() {
        return (MainViewModel) this.viewModel.getValue();
    }

    private final void handleFailure() {
        Context context = getContext();
        // Without a context the fragment is detached, and nothing is shown.
        if (context != null) {
            Intrinsics.checkExpressionValueIsNotNull(context, "context ?: return");
            TextView errorMessage = (TextView) _$_findCachedViewById(R.id.errorMessage);
            Intrinsics.checkExpressionValueIsNotNull(errorMessage, "errorMessage");
            errorMessage.setVisibility(View.VISIBLE);
            Button exitButton = (Button) _$_findCachedViewById(R.id.exitButton);
            Intrinsics.checkExpressionValueIsNotNull(exitButton, "exitButton");
            exitButton.setVisibility(View.VISIBLE);
            ((Button) _$_findCachedViewById(R.id.exitButton)).setOnClickListener(new FinishActivityClickListener(context));
            TextView waitMessage = (TextView) _$_findCachedViewById(R.id.waitMessage);
            Intrinsics.checkExpressionValueIsNotNull(waitMessage, "waitMessage");
            // Replaces the waiting text with whatever message the exif tool currently holds.
            waitMessage.setText(ExifToolKt.getExifTool(context).getMessage());
        }
    }

    // Opens the gallery once a folder is known and the tool reported success.
    private final void handleReady() {
        MediaFolder media;
        // Both conditions must hold: a folder has been set and the code is exactly 1. Copying
        // pendingMedia into a local keeps the non-null value for the call.
        if (this.pendingMedia != null && this.resultCode == 1 && (media = this.pendingMedia) != null) {
            GalleryFragment.Companion.open(requireContext(), media.getPath());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed view hierarchy; clearing the cache keeps later
        // lookups from returning those stale views.
        clearViewCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the view model reports busy, loading and observing are skipped, so this screen
        // reacts to nothing until a later onStart finds it idle.
        if (!getViewModel().getBusy()) {
            AppModelKt.appModel(requireContext()).load();
            // Both observers are tied to the view lifecycle, so they detach when the view is
            // destroyed. LiveData delivers its current value on attach, so a folder or code that
            // is already set triggers the handlers at once.
            AppModelKt.appModel(requireContext()).getSelectedFolder().observe(getViewLifecycleOwner(), this.mediaObserver);
            ExifToolKt.getExifTool(requireContext()).getResultCodeLiveData().observe(getViewLifecycleOwner(), this.resultCodeObserver);
        }
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns null when there is no view. Otherwise the result of findViewById is stored under its
     * id, and a stored null counts as a miss, so that id is looked up again on the next call.
     */
    public View _$_findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View v = (View) this.viewCache.get(Integer.valueOf(id));
        if (v == null) {
            View view = getView();
            if (view == null) {
                return null;
            }
            v = view.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), v);
        }
        return v;
    }
}
