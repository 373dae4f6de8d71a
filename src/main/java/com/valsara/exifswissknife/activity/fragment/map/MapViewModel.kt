/*
 * Keeps a cache, keyed by media path, of GPS positions for media, each held in a ValueHolder, and
 * writes the pending ones back as EXIF tags. loadLatLng fills the cache from the file's tags, and
 * recordLatLng adds a position for media not yet in it. saveMediaPositions writes each holder that
 * passes hasPendingChange and commits it when the write succeeds. filterGeotagged and
 * hasAnyLocation only see positions that were loaded or recorded first.
 */
package com.valsara.exifswissknife.activity.fragment.map

import android.app.Application
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import app.model.ModelStatus
import app.model.AppModelKt.appModel
import app.media.model.MediaBean
import app.media.model.ValueHolder
import app.media.model.ValueHolderUtils.hasPendingChange
import app.livedata.BooleanLiveData
import com.google.android.gms.maps.model.LatLng
import com.valsara.exifswissknife.activity.main.MainViewModel
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.TreeMap

class MapViewModel(app : Application) : AndroidViewModel(app)
{
	companion object
	{
		private val gpsTagNames = listOf(ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE)
	}

	private val mediaLatLng = TreeMap<String, ValueHolder<LatLng>>()
	var selectedMedia : MediaBean? = null
	/**
	 * Backed by DistinctBoolean, so setting the same value twice notifies observers once.
	 */
	val canSaveState : BooleanLiveData = DistinctBoolean()

	// Only notifies observers when the value actually changes.
	private class DistinctBoolean : BooleanLiveData()
	{
		override fun setValue(newValue : Boolean?)
		{
			setFlag(newValue!!)
		}

		override fun setFlag(newValue : Boolean)
		{
			if (newValue != flag)
				super.setFlag(newValue)
		}
	}

	fun filterGeotagged(list : List<MediaBean>) = list.filter { hasPendingChange(mediaLatLng[it.path]) }

	fun hasAnyLocation() = mediaLatLng.values.any { hasPendingChange(it) }

	fun getMediaLatLng(media : MediaBean) = mediaLatLng[media.path]

	fun loadLatLng(media : MediaBean) : ValueHolder<LatLng>?
	{
		// A cached holder is returned as is. If either coordinate tag is missing, null is returned
		// and nothing is cached, so a later call reads the file again.
		mediaLatLng[media.path]?.let { return it }

		val app = getApplication<Application>()
		return appModel(app).readTags(media.path, gpsTagNames, asDecimal = true)?.let { tags ->
			val lat = tags["Composite:" + ExifInterface.TAG_GPS_LATITUDE]?.toDouble() ?: return null
			val lng = tags["Composite:" + ExifInterface.TAG_GPS_LONGITUDE]?.toDouble() ?: return null
			ValueHolder<LatLng>(LatLng(lat, lng)).also { mediaLatLng[media.path] = it }
		}
	}

	fun saveMediaPositions(medias : List<MediaBean>, cancellation : ModelStatus, mainViewModel : MainViewModel) : String?
	{
		val messages = StringBuilder()
		val total = medias.size
		var count = 0

		for (media in medias)
		{
			// Stops at the first media checked once cancellation.isReady is true; positions
			// already written stay committed.
			if (cancellation.isReady) break
			++count
			val progress = "${count}/${total}"
			// Progress text such as "3/10" is posted on the main thread without waiting for it.
			GlobalScope.launch (Dispatchers.Main) { mainViewModel.postMessage(progress) }

			mediaLatLng[media.path]?.takeIf { hasPendingChange(it) }?.let { latLng ->
				val value = latLng.second!!
				val app = getApplication<Application>()
				val model = appModel(app)

				// Coordinates are written as absolute values with a hemisphere reference, e.g.
				// -33.5 becomes "33.5" with "S"; 0 counts as N or E.
				val tags = mapOf(
						ExifInterface.TAG_GPS_LATITUDE to abs(value.latitude).toString(),
						ExifInterface.TAG_GPS_LATITUDE_REF to if (value.latitude >= 0) "N" else "S",
						ExifInterface.TAG_GPS_LONGITUDE to abs(value.longitude).toString(),
						ExifInterface.TAG_GPS_LONGITUDE_REF to if (value.longitude >= 0) "E" else "W")

				// The holder is committed only when writeTags reports success. Failure text
				// collects in messages, and null is returned when there is none.
				if (model.writeTags(media, tags, messages))
					latLng.commit()
			}
		}

		return if (messages.isEmpty()) null else messages.toString()
	}

	fun recordLatLng(media : MediaBean, pos : LatLng)
	{
		// Only record a position for media that has none yet.
		if (null == mediaLatLng[media.path])
			mediaLatLng[media.path] = ValueHolder<LatLng>(null, pos)
	}
}
