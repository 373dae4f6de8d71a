/*
 * Runs typed command lines through ConsoleViewModel and shows the output. Clicking a carousel item
 * appends that item's quoted path to the input. sendCommand calls viewModel.execute. A null result
 * starts resetConsole, which disables the buttons, collects the output on an IO coroutine, then
 * restores the buttons on the main thread and clears execJob. A non-empty string is a folder, and
 * storage access is requested for it instead. handleBack waits for execJob to become null before
 * leaving the screen.
 */
package com.valsara.exifswissknife.activity.fragment.console

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.common.utils.AppUtils
import app.storage.StorageManagerKt.getStorageManager
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.fragment.GalleryFragment
import com.valsara.exifswissknife.activity.main.BackActionHandler
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import com.valsara.exifswissknife.application.StorageAccessKt.activateExternalStorage
import com.valsara.exifswissknife.application.StorageAccessKt.activateInternalStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsoleFragment : GalleryFragment(R.layout.fragment_console), BackActionHandler {

    private val viewModel: ConsoleViewModel by viewModels()
    private lateinit var imageCarousel : HorizontalImageCarousel
    private lateinit var consoleInput : EditText
    private lateinit var consoleOutput : TextView
    private lateinit var execButton : View
    private lateinit var helpButton : View
    private var execJob : Job? = null

    companion object {

        /**
         * Walks the ContextWrapper chain until it reaches a MainDrawerActivity; if none is found,
         * nothing is shown. The tag carries the path, so each folder's console has its own tag.
         */
        fun open(context: Context, path: String) {
            val fragment = ConsoleFragment()
            val args = Bundle().apply {
                putString("folderPath", path)
            }
            fragment.arguments = args
            var ctx = context
            // Stops at the activity, or at the first context that is not a wrapper.
            while ((ctx !is MainDrawerActivity) && (ctx is ContextWrapper)) {
                ctx = ctx.baseContext
            }
            (ctx as? MainDrawerActivity)?.showFragment(fragment, "ConsoleFolder$path")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun clearCache() {
    }

    override fun onResume() {
        super.onResume()
        // A tooltip is set only when createAddPathTip returns non-null, and it is anchored at the
        // first media item.
        mainViewModel.createAddPathTip()?.let {
            imageCarousel.setToolTip(it,mediaList[0])
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarTitle(R.string.consoleLabel)
        imageCarousel = view.findViewById(R.id.imageList)
        imageCarousel.setUp(mediaList)
        imageCarousel.onMediaClickedListener = {
            // Appends the clicked path in single quotes with a trailing space, so a path with
            // spaces stays one argument and the next entry is separated; a quote or backslash in it
            // is escaped. consoleInput is assigned below, before any click can run this.
            val path = it.path.replace("\\", "\\\\").replace("'", "\\'")
            consoleInput.setText("%s '%s' ".format(consoleInput.text.toString(), path))
        }
        consoleInput = view.findViewById(R.id.consoleInput)
        consoleOutput = view.findViewById(R.id.consoleOutput)
        execButton = view.findViewById(R.id.consoleExecute)
        execButton.setOnClickListener {
            sendCommand(consoleInput.text.toString())
        }
        helpButton = view.findViewById(R.id.consoleHelp)
        // With no browser available, the help button is hidden rather than left without an action.
        if (AppUtils.isBrowserAvailable(requireContext())) {
            helpButton.setOnClickListener {
                AppUtils.openUrl(requireContext(),"https://exiftool.org/exiftool_pod.html")
            }
        } else {
            helpButton.visibility = View.GONE
        }
    }

    override fun handleBack() {
        // Wait until a running command has finished, without blocking the main thread that the
        // command ends on
        GlobalScope.launch(Dispatchers.Main.immediate) {
            while (execJob!=null) {
                delay(10)
            }
            val activity = activity ?: return@launch
            (activity as MainDrawerActivity).popOrFinish()
        }
    }

    /**
     * The result of execute decides the path. Null means the arguments are stored and ready, so
     * output collection starts. An empty string means the input had no tokens; for example, all
     * spaces does nothing. Any other string is a folder that needs write access.
     */
    private fun sendCommand(text: String) {
        val error = viewModel.execute(text)
        if (error==null) {
            resetConsole()
            return
        }
        if (error!="") {
            context?.let {
                // The access request is chosen by whether the folder lies in the storage manager's
                // allowed roots.
                if (getStorageManager(it).isInAllowedRoots(error)) {
                    activateExternalStorage(requireActivity(), error)
                } else {
                    activateInternalStorage(requireActivity(), error)
                }
            }
        }
    }

    /**
     * Both buttons are disabled before the job starts, so no second command can begin while
     * execJob is set. beginLongRun is paired with the endLongRun call in the main-thread block.
     */
    fun resetConsole() {
        consoleOutput.text = ""
        execButton.isEnabled = false
        helpButton.isEnabled = false
        mainViewModel.beginLongRun()
        execJob = GlobalScope.launch(Dispatchers.IO) {
            val output = viewModel.collectOutput()
            // The UI changes and the clearing of execJob happen on Main. The polling loop in
            // handleBack also runs on Main, so it sees the cleared value.
            withContext(Dispatchers.Main) {
                execButton.isEnabled = true
                helpButton.isEnabled = true
                consoleOutput.text = output
                mainViewModel.endLongRun()
                execJob = null
            }
        }
    }

}
