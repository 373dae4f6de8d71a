/*
 * Shows a folder's media on a Google map and lets the user drag a marker to set the position of
 * the media picked in an image carousel, saving through the FolderSaveFragment base. onViewCreated
 * starts a background load of each media's position and requests the map at the same time.
 * fitCameraToMedia and updateMarkers act only once both mapReady and listReady are true, so
 * whichever of the two finishes second draws the markers. Drags store pending positions in the
 * view model and set canSaveState; after a save, the carousel marks are refreshed from reloaded
 * positions. The chosen map type is kept in default shared preferences under "mapType".
 */
package com.valsara.exifswissknife.activity.fragment.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import app.model.ModelStatus
import app.media.model.MediaBean
import app.media.model.ValueHolder
import app.media.model.ValueHolderUtils.hasPendingChange
import app.livedata.BooleanNonNullObserver
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.fragment.FolderSaveFragment
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapFragment :
    FolderSaveFragment(R.layout.fragment_maps),
    GoogleMap.OnMarkerDragListener {
    companion object {
        /**
         * Finds the hosting MainDrawerActivity by following baseContext through the chain of
         * ContextWrapper objects. If the chain has no such activity, nothing is shown. The tag
         * includes the path, so each folder gets its own fragment tag.
         */
        fun open(
            context: Context,
            path: String,
        ) {
            val fragment = MapFragment()
            val params =
                Bundle().apply {
                    putString("folderPath", path)
                }
            fragment.arguments = params
            var ctx = context
            var activity: MainDrawerActivity? = null
            while (ctx is ContextWrapper) {
                if (ctx is MainDrawerActivity) {
                    activity = ctx
                    break
                }
                ctx = ctx.baseContext
            }
            activity?.showFragment(fragment, "MapFolder$path")
        }
    }

    private val viewModel by viewModels<MapViewModel>()

    /**
     * Set by mapReadyCallback. Together with listReady, it gates every method that draws on
     * googleMap.
     */
    private var mapReady: Boolean = false

    /**
     * Set on the main thread only after setupPositions has loaded every media position.
     */
    private var listReady = false

    private lateinit var googleMap: GoogleMap

    private lateinit var imageCarousel: HorizontalImageCarousel

    /**
     * Holds one plain marker per located media while nothing is selected. The list is emptied when
     * a media is selected.
     */
    private val markers = ArrayList<Marker>()

    /**
     * The draggable marker for the selected media, or null when there is no selection. While it
     * exists, camera moves are reported to mainViewModel.
     */
    private var moveMarker: Marker? = null

    /**
     * Drawn once from R.drawable.move_marker, because BitmapDescriptorFactory.fromBitmap needs a
     * bitmap.
     */
    private lateinit var moveIcon: Bitmap

    /**
     * Non-null while the position load runs. Both stopPositions and the end of the load reset it,
     * so endLongRun runs only once for each beginLongRun.
     */
    private var positionsJob: Job? = null

    private lateinit var mapLayout: View
    /**
     * These getters search the view on every access through requireView, so they work only while
     * the fragment has a view.
     */
    private val mapTypeFAB: View get() = requireView().findViewById(R.id.mapTypeFAB)
    private val mapTypeLayout: View get() = requireView().findViewById(R.id.mapTypeLayout)
    private val mapBtnDefault: View get() = requireView().findViewById(R.id.mapBtnDefault)
    private val mapBtnSat: View get() = requireView().findViewById(R.id.mapBtnSat)
    private val mapBtnHybrid: View get() = requireView().findViewById(R.id.mapBtnHybrid)
    private val mapBtnDefaultSelected: View get() = requireView().findViewById(R.id.mapBtnDefaultSelected)
    private val mapBtnSatSelected: View get() = requireView().findViewById(R.id.mapBtnSatSelected)
    private val mapBtnHybridSelected: View get() = requireView().findViewById(R.id.mapBtnHybridSelected)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        setActionBarTitle(R.string.positionsLabel)

        mapLayout = view.findViewById(R.id.mapLayout)

        // The bitmap takes the drawable's intrinsic size. For example, a 48x64 drawable gives a
        // 48x64 ARGB_8888 bitmap that the drawable is painted into.
        val moveDrawable =
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.move_marker,
                null,
            )
        if (moveDrawable != null) {
            val width = moveDrawable.intrinsicWidth
            val height = moveDrawable.intrinsicHeight
            moveIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            moveDrawable.setBounds(0, 0, width, height)
            moveDrawable.draw(Canvas(moveIcon))
        } else {
            throw IllegalArgumentException("Move drawable not found")
        }

        imageCarousel = view.findViewById(R.id.imageList)
        imageCarousel.setUp(mediaList)

        // The selection lives in the view model and outlives the view, so a recreated carousel
        // highlights the selection again.
        viewModel.selectedMedia?.let { media ->
            imageCarousel.setHighlighted(media, true)
        }

        // The load starts before the map is requested, and either one may finish first; see the
        // mapReady/listReady gate.
        setupPositions()

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(mapReadyCallback)

        viewModel.canSaveState.observe(
            viewLifecycleOwner,
            canSaveObserver,
        )
    }

    /**
     * Nothing is needed here, because onMarkerDrag has already written each new position.
     */
    override fun onMarkerDragEnd(marker: Marker) {
    }

    /**
     * The base fragment's media list is narrowed to what viewModel.filterGeotagged returns.
     */
    override fun loadMediaList(): List<MediaBean> = viewModel.filterGeotagged(mediaList)

    override fun canSave(): Boolean = viewModel.canSaveState.flag

    override fun onMarkerDragStart(marker: Marker) {
        val media = viewModel.selectedMedia ?: throw IllegalArgumentException("No selected media")

        // canSaveState feeds canSave, and canSaveObserver refreshes the options menu whenever it
        // changes.
        viewModel.canSaveState.setFlag(true)
        // The drag start position is recorded, and onMarkerDrag runs once so the carousel mark
        // updates before the first move event arrives.
        viewModel.recordLatLng(media, marker.position)
        onMarkerDrag(marker)
    }

    override fun navigateBack() {
        super.navigateBack()
        // Stops the position load if it is still running, which also balances its long-run
        // counter.
        stopPositions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A load still running ends with the views that it fills; onViewCreated starts it again.
        stopPositions()
    }

    private fun stopPositions() {
        // A load that is still running is cancelled, and the beginLongRun from setupPositions is
        // balanced here.
        positionsJob?.let {
            it.cancel()
            mainViewModel.endLongRun()
        }
        positionsJob = null
    }

    override fun onMarkerDrag(marker: Marker) {
        val media = viewModel.selectedMedia ?: throw IllegalArgumentException("No selected media")

        // This requires the selected media to have a position holder; the !! throws if
        // getMediaLatLng returns null.
        val pos = viewModel.getMediaLatLng(media)!!
        // The marker position becomes the holder's second value. showMarker then picks the mark
        // colour through hasPendingChange on that holder.
        pos.setSecond(marker.position)
        showMarker(media, pos)
    }

    override fun buildSaveResult(
        mediaList: List<MediaBean>,
        cancellation: ModelStatus,
    ): String? = viewModel.saveMediaPositions(mediaList, cancellation, mainViewModel)

    override fun onSaveSuccess(mediaList: List<MediaBean>) {
        // This resets canSaveState from hasAnyLocation. The showMarker calls below set it back to
        // true for any media that still has a pending change.
        viewModel.canSaveState.setFlag(viewModel.hasAnyLocation())

        // Each saved media must reload a position, or the loop throws and leaves the remaining
        // marks untouched.
        for (media in mediaList) {
            val pos = viewModel.loadLatLng(media)

            if (pos != null) {
                showMarker(media, pos)
            } else {
                throw IllegalArgumentException("No media position")
            }
        }
    }

    /**
     * Stores the map, applies the saved map type, installs the listeners, and ends with
     * fitCameraToMedia, which draws markers now if the position load has already finished.
     */
    private val mapReadyCallback =
        OnMapReadyCallback { map ->
            googleMap = map

            mapReady = true

            map.uiSettings.setZoomControlsEnabled(true)

            // Code 1 selects satellite and 2 selects hybrid; any other stored value gives the
            // normal map. The buttons and updateMapTypeButtons use the same codes.
            val mapType = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("mapType", 0)

            when (mapType) {
                1 -> {
                    map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                2 -> {
                    map.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                else -> {
                    map.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
            }

            map.setOnMarkerDragListener(this)

            map.setOnCameraMoveListener(
                object : GoogleMap.OnCameraMoveListener {
                    override fun onCameraMove() {
                        // Camera moves are reported only while a draggable marker exists, which
                        // means only while a media is selected.
                        if (moveMarker != null) {
                            mainViewModel.onMapMoved(view = mapLayout)
                        }
                    }
                },
            )

            mapTypeFAB.setOnClickListener {
                this@MapFragment.updateMapTypeButtons()

                val fab = mapTypeFAB
                val typeLayout = mapTypeLayout

                // The reveal centre sits half a FAB width in from the chooser's right edge and at
                // half the FAB height. For example, a 300 px chooser with a 56 px FAB gives x=272
                // and y=28, and the radius grows from 28 to 300.
                val x = typeLayout.width - fab.width / 2
                val y = fab.height / 2

                // Reveal the map type chooser from the button's position
                val animator =
                    ViewAnimationUtils.createCircularReveal(
                        typeLayout,
                        x,
                        y,
                        fab.width / 2f,
                        typeLayout.width.toFloat(),
                    )
                animator.duration = 200
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.addListener(
                    object : AnimatorListenerAdapter() {
                        // The chooser must be visible when the reveal starts, or the growing
                        // circle would show nothing.
                        override fun onAnimationStart(animation: Animator) {
                            super.onAnimationEnd(animation)

                            typeLayout.visibility = View.VISIBLE
                        }
                    },
                )
                animator.start()

                // An INVISIBLE FAB is the sign that closeMapType checks to know the chooser is
                // open.
                fab.visibility = View.INVISIBLE
            }

            mapBtnDefault.setOnClickListener {
                // Tapping the type already in use does nothing and leaves the chooser open. The
                // other buttons follow the same pattern with codes 1 and 2.
                if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("mapType", 0) == 0) {
                    return@setOnClickListener
                }

                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("mapType", 0).apply()

                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

                this@MapFragment.closeMapType()
            }

            mapBtnSat.setOnClickListener {
                if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("mapType", 0) == 1) {
                    return@setOnClickListener
                }

                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("mapType", 1).apply()

                googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE

                this@MapFragment.closeMapType()
            }

            mapBtnHybrid.setOnClickListener {
                if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("mapType", 0) == 2) {
                    return@setOnClickListener
                }

                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("mapType", 2).apply()

                googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

                this@MapFragment.closeMapType()
            }

            // A tap anywhere on the map closes the chooser if it is open.
            map.setOnMapClickListener(
                object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {
                        this@MapFragment.closeMapType()
                    }
                },
            )

            fitCameraToMedia()
        }

    /**
     * Runs only while the chooser is open, which is when the FAB is INVISIBLE. It plays the reveal
     * in reverse, shrinking the radius from the chooser width to half the FAB width, then hides
     * the chooser when the animation ends.
     */
    private fun closeMapType() {
        val fab = mapTypeFAB
        if (fab.visibility == View.INVISIBLE) {
            val typeLayout = mapTypeLayout

            val x = typeLayout.width - fab.width / 2
            val y = fab.height / 2

            val animator =
                ViewAnimationUtils.createCircularReveal(
                    typeLayout,
                    x,
                    y,
                    typeLayout.width.toFloat(),
                    fab.width / 2f,
                )
            animator.duration = 200
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        typeLayout.visibility = View.INVISIBLE
                    }
                },
            )

            // The FAB reappears 100 ms into the 200 ms shrink, so it shows while the circle closes
            // toward it.
            GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                mapTypeFAB.visibility = View.VISIBLE
            }

            animator.start()
        }
    }

    private fun updateMapTypeButtons() {
        // An unknown stored code leaves all three indicators as they were.
        when (PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("mapType", 0)) {
            0 -> {
                mapBtnDefaultSelected.visibility = View.VISIBLE
                mapBtnSatSelected.visibility = View.INVISIBLE
                mapBtnHybridSelected.visibility = View.INVISIBLE
            }
            1 -> {
                mapBtnDefaultSelected.visibility = View.INVISIBLE
                mapBtnSatSelected.visibility = View.VISIBLE
                mapBtnHybridSelected.visibility = View.INVISIBLE
            }
            2 -> {
                mapBtnDefaultSelected.visibility = View.INVISIBLE
                mapBtnSatSelected.visibility = View.INVISIBLE
                mapBtnHybridSelected.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sets the media's mark in the carousel, not on the map. It never clears canSaveState; only
     * onSaveSuccess sets it from hasAnyLocation.
     */
    private fun showMarker(
        media: MediaBean,
        latLng: ValueHolder<LatLng>,
    ) {
        // Yellow marks a position with a pending change, red a stored one. A pending change also
        // sets canSaveState, so saving stays available.
        val mark =
            if (hasPendingChange(latLng)) {
                viewModel.canSaveState.setFlag(true)
                R.drawable.small_yellow_marker
            } else {
                R.drawable.small_red_marker
            }

        imageCarousel.setMark(media, mark)
    }

    // With a selected media only its draggable marker is shown, otherwise one marker per located media
    private fun updateMarkers() {
        if (mapReady && listReady) {
            val media = viewModel.selectedMedia

            // With a selection, all plain markers are removed so only the draggable one stays on
            // the map.
            if (media != null) {
                for (marker in markers) {
                    marker.remove()
                }
                markers.clear()

                val selected = viewModel.getMediaLatLng(media)

                // Media without a stored position get a marker at the current camera centre, so
                // the user can drag it from there.
                val location = selected?.value ?: googleMap.cameraPosition.target

                // Any earlier draggable marker is removed first, so switching the selection never
                // leaves two on the map.
                moveMarker?.remove()

                moveMarker =
                    googleMap.addMarker(
                        MarkerOptions()
                            .position(location)
                            .draggable(true)
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(moveIcon),
                            ),
                    )

                googleMap.moveCamera(CameraUpdateFactory.newLatLng(location))
            } else {
                // Without a selection, the draggable marker is dropped and one marker is added per
                // media that has a position, titled with its file name.
                moveMarker?.remove()
                moveMarker = null

                for (m in mediaList) {
                    val pos = viewModel.getMediaLatLng(m)

                    if (pos?.value != null) {
                        val marker =
                            googleMap.addMarker(
                                MarkerOptions()
                                    .position(pos.value!!)
                                    .title(m.fileName),
                            )

                        markers.add(marker)
                    }
                }
            }
        }
    }

    private fun fitCameraToMedia() {
        // Does nothing until both the map and the position list are ready. The fragment calls it
        // from both paths, so the later one does the work.
        if (mapReady && listReady) {
            val builder = LatLngBounds.Builder()
            var have = false
            for (m in mediaList) {
                val loc = viewModel.getMediaLatLng(m)

                if (loc?.value != null) {
                    builder.include(loc.value)
                    have = true
                }
            }

            // With no located media, the camera stays where it is, but markers are still
            // refreshed.
            if (have) {
                val bounds = builder.build()

                // Padding is one twentieth of the view width. For example, a 1080 px wide view
                // gives 54 px of padding around the bounds.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireView().width / 20))
            }

            updateMarkers()
        }
    }

    private fun setupPositions() {
        // Counted as a long run until the final block below or stopPositions calls endLongRun.
        mainViewModel.beginLongRun()
        positionsJob =
            GlobalScope.launch {
                val total = mediaList.size
                var done = 0
                for (m in mediaList) {
                    val pos = viewModel.loadLatLng(m)

                    ++done

                    // Progress counts media handled so far, such as "3/10". Each step posts it,
                    // together with its carousel mark, to the main thread.
                    val progress = "$done/$total"
                    GlobalScope.launch(Dispatchers.Main) {
                        mainViewModel.postMessage(progress)

                        if (pos != null) {
                            showMarker(m, pos)
                        }
                    }
                }

                // The main-thread finish clears the progress text, marks the list ready, and only
                // then installs the click listener. This keeps the selection from changing before
                // every position has loaded.
                withContext(Dispatchers.Main) {
                    mainViewModel.postMessage("")
                    listReady = true

                    // Tapping the selected media clears the selection, and tapping any other media
                    // moves the highlight to it. Either way, updateMarkers redraws the map.
                    imageCarousel.onMediaClickedListener = { media: MediaBean ->
                        viewModel.selectedMedia?.let {
                            imageCarousel.setHighlighted(it, false)
                        }

                        if (media === viewModel.selectedMedia) {
                            viewModel.selectedMedia = null
                        } else {
                            viewModel.selectedMedia = media
                            imageCarousel.setHighlighted(media, true)
                        }

                        updateMarkers()
                    }

                    fitCameraToMedia()
                    mainViewModel.endLongRun()
                    positionsJob = null
                }
            }
    }

    /**
     * Each change of canSaveState rebuilds the options menu; the flag itself is read back through
     * canSave.
     */
    private val canSaveObserver =
        BooleanNonNullObserver {
            activity?.invalidateOptionsMenu()
        }
}
