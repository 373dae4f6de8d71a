/*
 * Base fragment for gallery screens: it reads a folder path from its arguments, resolves that
 * folder through the app model and keeps the folder's selected media for subclasses. The
 * MainViewModel comes from the host activity's store and factory, so gallery fragments in the same
 * activity share one instance. mediaFolder and mediaList are set only once onViewCreated has run,
 * and each view teardown calls the subclass's clearCache.
 */
package com.valsara.exifswissknife.activity.fragment

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.media.model.MediaBean
import app.media.model.MediaFolder
import app.model.AppModelKt.appModel
import com.valsara.exifswissknife.activity.main.MainViewModel

abstract class GalleryFragment(layoutId: Int) : Fragment(layoutId) {

    /**
     * Returns the activity's store, not the fragment's, which gives the view model activity scope.
     * requireActivity throws if this runs while the fragment is detached.
     */
    protected class ViewModelStoreSupplier(private val fragment: Fragment) : () -> ViewModelStore {
        override operator fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
    }

    protected class ViewModelFactorySupplier(private val fragment: Fragment) :
        () -> ViewModelProvider.Factory {
        override operator fun invoke(): ViewModelProvider.Factory =
            fragment.requireActivity().defaultViewModelProviderFactory
    }

    /**
     * Lazy, so the activity is looked up on the first read of mainViewModel rather than during
     * construction.
     */
    private val viewModelProvider: Lazy<MainViewModel> =
        createViewModelLazy(
            MainViewModel::class,
            ViewModelStoreSupplier(this),
            ViewModelFactorySupplier(this)
            )

    protected val mainViewModel: MainViewModel
       get() = viewModelProvider.value

    /**
     * Reading this or mediaList before onViewCreated throws, because both are lateinit.
     */
    protected lateinit var mediaFolder: MediaFolder

    protected lateinit var mediaList: List<MediaBean>

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    abstract fun clearCache()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or a missing "folderPath" string fail at once with
        // IllegalArgumentException.
        val args = arguments
            ?: throw IllegalArgumentException("No arguments for gallery fragment")
        val path = args.getString("folderPath")
            ?: throw IllegalArgumentException("No path for gallery fragment")
        val model = appModel(view.context)
        mediaFolder = model.getFolder(path)
        mediaList = mediaFolder.selectedMedias
    }

    fun setActionBarTitle(@StringRes id: Int) {
        (requireActivity() as AppCompatActivity).supportActionBar?.setTitle(id)
    }
}
