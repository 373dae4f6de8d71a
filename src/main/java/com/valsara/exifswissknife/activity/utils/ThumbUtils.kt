/*
 * Loads thumbnails for image, video and audio media into ImageViews off the main thread.
 * setThumbnail tags the view with the media path and waits for the view to have a size.
 * applyThumbnail then reuses the media's stored thumbnail, or shows a placeholder while it builds
 * one in the background. A result is shown only if the view's tag still holds the same path, so a
 * view rebound to other media keeps that media's picture. Image thumbnails come from a reflected
 * platform method, then from a sampled decode with EXIF rotation, then a default icon.
 */
package com.valsara.exifswissknife.activity.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore.Images.Thumbnails.MINI_KIND
import android.util.Log
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import app.media.model.MediaBean
import com.valsara.exifswissknife.application.AppApplication
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ThumbUtils
{
	// Looked up once by reflection; null when no such method exists, which sends getImageThumbnail
	// straight to its own decoding.
	private val createThumbnailMethod =
		try
		{ ThumbnailUtils::class.java.getDeclaredMethod("createImageThumbnail", String::class.java, java.lang.Integer.TYPE) }
		catch (e : NoSuchMethodException) { null }


	private fun getImageThumbnail(media : MediaBean, size : Int, context : Context) : Bitmap
	{
		var bitmap : Bitmap? = null

		// Use internal undocumented method if available, else use our own implementation
		try
		{ bitmap = createThumbnailMethod?.invoke(null, media.path, Integer.valueOf(MINI_KIND)) as Bitmap? }
		catch (_ : Exception) {}

		// Any exception from the reflected call is swallowed and leaves bitmap null. The default
		// icon is the last resort, so the result is never null.
		if (bitmap == null)
			bitmap = decodeImageThumbnail(media, size, context)

		if (bitmap == null)
			return AppApplication.companion.imageDefaultIcon

		return bitmap
	}

	private fun decodeImageThumbnail(media : MediaBean, size : Int, context : Context) : Bitmap? =
		try
		{
			context.contentResolver.openFileDescriptor(media.contentUri, "r")?.use {
				val fd = it.fileDescriptor
				val options = BitmapFactory.Options()

				// Decode with inJustDecodeBounds == true to get the dimensions of the image without loading the bitmap in memory.
				options.inSampleSize = 1
				options.inJustDecodeBounds = true
				BitmapFactory.decodeFileDescriptor(fd, null, options)
				val outWidth = options.outWidth
				val outHeight = options.outHeight

				// Non-positive bounds mean the data could not be read, so null is returned.
				if (outWidth <= 0 || outHeight <= 0)
					null
				else
				{
					//Now we know bitmap size, adjust sampleSize
					val scale = size.toFloat() / max(outWidth, outHeight)
					// Keeps the aspect ratio with the longer side equal to size, e.g. 4000x3000
					// with size 400 gives 400x300.
					val width = (outWidth * scale).roundToInt()
					val height = (outHeight * scale).roundToInt()

					options.inSampleSize = calculateSampleSize(options, width, height)
					options.inJustDecodeBounds = false
					options.inDither = false
					val orig = BitmapFactory.decodeFileDescriptor(fd, null, options)

					if (options.outWidth <= 0 || options.outHeight <= 0)
					{
						orig.recycle()
						null
					}
					else
					{
						val bitmap = applyExifRotation(media.path, orig)

						// applyExifRotation returns the same instance when no rotation applies, so
						// this identity check decides whether orig may be recycled.
						if (bitmap != orig)
						{
							//Already rotated, we can clear the original
							orig.recycle()
						}

						bitmap
					}
				}
			}
		}
		catch (e : Throwable)
		{
			// Any failure is logged and turns into null, so the caller falls back to the default
			// icon.
			Log.e("getImage", "Error loading ${media.path}", e)
			null
		}

	private fun getAudioThumbnail(media : MediaBean) : Bitmap
	{
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			ThumbnailUtils.createAudioThumbnail(media.path, MINI_KIND) ?: AppApplication.companion.audioDefaultIcon
		else
			AppApplication.companion.audioDefaultIcon
	}

	private fun getVideoThumbnail(media : MediaBean) : Bitmap
	{
		val bitmap = ThumbnailUtils.createVideoThumbnail(media.path, MINI_KIND)
		return bitmap ?: AppApplication.companion.videoDefaultIcon
	}

	private fun applyThumbnail(view : ImageView, media : MediaBean)
	{
		val cachedPath = media.path
		// The view was bound to another media since setThumbnail, so this request is dropped.
		if (view.tag != cachedPath)
			return

		val thumbnail = media.getThumbnail()
		// A stored thumbnail is reused only if it covers at least 80% of the view both ways, e.g.
		// 80x80 for a 100x100 view.
		if (null != thumbnail && thumbnail.width >= 0.8f * view.width && thumbnail.height >= 0.8f * view.height)
		{
			if (view.tag == cachedPath)
				view.setImageBitmap(thumbnail)

			return
		}

		// Media types: 1 = image, 2 = video, 3 = audio
		val placeHolder = when (media.type)
		{
			1 -> AppApplication.companion.imageDefaultIcon
			2 -> AppApplication.companion.videoDefaultIcon
			3 -> AppApplication.companion.audioDefaultIcon
			else -> throw IllegalArgumentException("Bad type: ${media.type}")
		}

		view.setImageBitmap(placeHolder)

		// Decoding runs on the default dispatcher; only storing and showing the result go back to
		// the main thread.
		GlobalScope.launch {
			val sample = when (media.type)
			{
				1 -> getImageThumbnail(media, max(view.width, view.height), view.context)
				2 -> getVideoThumbnail(media)
				3 -> getAudioThumbnail(media)
				else -> throw IllegalArgumentException("Unknown media type: ${media.type}")
			}

			val renderedThumbnail = ThumbnailUtils.extractThumbnail(sample, view.width, view.height)

			withContext(Dispatchers.Main) {
				// Stored on the media even if the view has moved on, so a later binding can reuse
				// it.
				media.setThumbnail(renderedThumbnail)

				// The view may have been bound to another media in the meantime.
				if (view.tag == cachedPath)
					view.setImageBitmap(renderedThumbnail)
			}
		}
	}

	private fun calculateSampleSize(options : BitmapFactory.Options, reqWidth : Int, reqHeight : Int) : Int
	{
		// Raw height and width of image
		val height = options.outHeight
		val width = options.outWidth
		var inSampleSize = 1

		// For 4000x3000 with a 400x300 target, the halves are 2000 and 1500. The factor doubles 1,
		// 2, 4, 8 and stops because 1500 is not above 2400, giving 8.
		if (height > reqHeight || width > reqWidth)
		{
			val halfHeight = height / 2
			val halfWidth = width / 2

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// half height and half width larger than the requested height and width.
			while (halfHeight > reqHeight * inSampleSize && halfWidth > reqWidth * inSampleSize)
			{
				inSampleSize *= 2
			}
		}

		return inSampleSize
	}

	private fun applyExifRotation(path : String, bitmap : Bitmap) : Bitmap
	{
		val exifInterface = ExifInterface(path)
		val exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
		// Only the three pure rotations are applied; every other orientation returns the input
		// bitmap itself.
		val orientationInDegree = when (exifOrientation)
		{
			ExifInterface.ORIENTATION_ROTATE_90 -> 90f
			ExifInterface.ORIENTATION_ROTATE_180 -> 180f
			ExifInterface.ORIENTATION_ROTATE_270 -> 270f
			else -> return bitmap
		}

		var bitmapWidth = bitmap.width
		var bitmapHeight = bitmap.height

		//Rotate image
		val matrix = Matrix()
		matrix.setRotate(orientationInDegree, (bitmapWidth / 2).toFloat(), (bitmapHeight / 2).toFloat())

		//Update new Bitmap
		return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false)
	}

	fun setThumbnail(thumb : ImageView, mediaBean : MediaBean)
	{
		thumb.tag = mediaBean.path
		// Starts at once when already on the main thread. It polls the size every 5 ms for up to 2
		// seconds, and if the size stays zero nothing is loaded.
		GlobalScope.launch(Dispatchers.Main.immediate)
		{
			//May be 0 if layout is not yet updated.
			val endTime = System.currentTimeMillis() + 2000

			do
			{
				if (thumb.width > 0 && thumb.height > 0)
				{
					applyThumbnail(thumb, mediaBean)
					return@launch
				}
				delay(5)
			}
			while (System.currentTimeMillis() <= endTime)
		}
	}
}
