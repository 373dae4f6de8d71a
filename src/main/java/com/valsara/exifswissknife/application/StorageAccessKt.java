/*
 * Starts a user request for access to a storage folder when the app lacks it, keeping at most one
 * request pending through AppApplication's permission request field. activateStorage checks read
 * or write access on the root path and refuses while a request is recorded. Otherwise it builds a
 * FolderAccessRequest with a title, rationale and help text, records it and calls requestAccess.
 * The two wrappers pick a request code and help text for main or external storage, and both ask
 * for write access.
 */
package com.valsara.exifswissknife.application;

import com.valsara.exifswissknife.R;

import app.storage.FolderAccessRequest;
import app.storage.StorageManagerKt;
import app.storage.StorageVolumes;

import kotlin.jvm.internal.Intrinsics;

public final class StorageAccessKt {

    public static final FolderAccessRequest activateExternalStorage(androidx.fragment.app.FragmentActivity activity, String rootPath) {
        Intrinsics.checkNotNullParameter(activity, "$this$activateExternalStorageU");
        Intrinsics.checkNotNullParameter(rootPath, "path");
        // With fewer than two storage roots, the request is skipped and null is returned before
        // any access check.
        if (StorageManagerKt.getStorageManager(activity).getRootCount() < 2) return null;
        String help = activity.getString(R.string.treeHelpExtStorage);
        Intrinsics.checkNotNullExpressionValue(help, "getString(R.string.treeHelpExtStorage)");
        // This uses request code 316; the main-storage wrapper below uses 315.
        return activateStorage(activity, 316, rootPath, true, help);
    }

    public static final FolderAccessRequest activateInternalStorage(androidx.fragment.app.FragmentActivity activity, String rootPath) {
        Intrinsics.checkNotNullParameter(activity, "$this$activateInternalStorageU");
        Intrinsics.checkNotNullParameter(rootPath, "path");
        String help = activity.getString(R.string.treeHelpMainStorage);
        Intrinsics.checkNotNullExpressionValue(help, "getString(R.string.treeHelpMainStorage)");
        return activateStorage(activity, 315, rootPath, true, help);
    }

    // Returns null when access is already granted or another request is still pending
    public static final FolderAccessRequest activateStorage(androidx.fragment.app.FragmentActivity activity, int requestCode, String rootPath, boolean needsWriteAccess, String helpText) {
        Intrinsics.checkNotNullParameter(activity, "$this$activateStorageU");
        Intrinsics.checkNotNullParameter(rootPath, "path");
        Intrinsics.checkNotNullParameter(helpText, "treeHelp");
        StorageVolumes volumes = StorageManagerKt.getStorageManager(activity);
        // Write access is checked when it is needed, otherwise read access; if either is already
        // granted, there is nothing to ask for.
        if (needsWriteAccess) {
            if (volumes.hasWriteAccess(rootPath)) return null;
        } else {
            if (volumes.hasReadAccess(rootPath)) return null;
        }
        // Any request still recorded blocks a new one, whatever its path or request code.
        if (AppApplication.companion.getPermissionRequest() != null) return null;
        String title = activity.getString(R.string.permNeeded);
        Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.permNeeded)");
        String rationale = activity.getString(R.string.rationaleStorage);
        Intrinsics.checkNotNullExpressionValue(rationale, "getString(R.string.rationaleStorage)");
        FolderAccessRequest request = new FolderAccessRequest(activity, requestCode, rootPath, needsWriteAccess, title, rationale, helpText);
        // The request is recorded before requestAccess runs, so any activateStorage call from then
        // on returns null while the field stays set.
        AppApplication.companion.setPermissionRequest(request);
        request.requestAccess(activity);
        return request;
    }
}
