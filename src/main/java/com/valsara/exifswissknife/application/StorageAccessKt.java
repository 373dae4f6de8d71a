package com.valsara.exifswissknife.application;

import com.valsara.exifswissknife.R;

import app.storage.FolderAccessRequest;
import app.storage.StorageManagerKt;
import app.storage.StorageVolumes;

import g.z.c.k;

public final class StorageAccessKt {

    public static final FolderAccessRequest activateExternalStorage(androidx.fragment.app.e_2 activity, String rootPath) {
        k.e(activity, "$this$activateExternalStorageU");
        k.e(rootPath, "path");
        // With fewer than two storage roots nothing is requested and null comes back.
        if (StorageManagerKt.getStorageManager(activity).getRootCount() < 2) return null;
        String help = activity.getString(R.string.treeHelpExtStorage);
        k.d(help, "getString(R.string.treeHelpExtStorage)");
        return activateStorage(activity, 316, rootPath, true, help);
    }

    /**
     * Unlike the external variant, this always goes on to activateStorage, whatever the root
     * count.
     */
    public static final FolderAccessRequest activateInternalStorage(androidx.fragment.app.e_2 activity, String rootPath) {
        k.e(activity, "$this$activateInternalStorageU");
        k.e(rootPath, "path");
        String help = activity.getString(R.string.treeHelpMainStorage);
        k.d(help, "getString(R.string.treeHelpMainStorage)");
        return activateStorage(activity, 315, rootPath, true, help);
    }

    // Returns null when access is already granted or another request is still pending
    public static final FolderAccessRequest activateStorage(androidx.fragment.app.e_2 activity, int id, String rootPath, boolean needsWriteAccess, String helpText) {
        k.e(activity, "$this$activateStorageU");
        k.e(rootPath, "path");
        k.e(helpText, "treeHelp");
        StorageVolumes volumes = StorageManagerKt.getStorageManager(activity);
        if (needsWriteAccess) {
            if (volumes.hasReadAccess(rootPath)) return null;
        } else {
            if (volumes.hasWriteAccess(rootPath)) return null;
        }
        // Only one request may be pending app-wide; it is stored before requestAccess runs, so a
        // call made while that runs also returns null.
        if (AppApplication.companion.getPermissionRequest() != null) return null;
        String title = activity.getString(R.string.permNeeded);
        k.d(title, "getString(R.string.permNeeded)");
        String rationale = activity.getString(R.string.rationaleStorage);
        k.d(rationale, "getString(R.string.rationaleStorage)");
        // The caller gets the same object that is kept as the pending request.
        FolderAccessRequest request = new FolderAccessRequest(activity, id, rootPath, needsWriteAccess, title, rationale, helpText);
        AppApplication.companion.setPermissionRequest(request);
        request.requestAccess(activity);
        return request;
    }
}
