/*
 * Shows a fixed list of media as a horizontal strip of thumbnails, and lets callers highlight,
 * mark or attach a one-time tooltip to single items, matched by path. The public methods forward
 * to a private adapter that owns the Item list. Each setter changes one Item and asks for that row
 * to be rebound, and the holder's bind then draws the thumbnail, highlight, mark drawable and
 * tooltip. Clicks and long clicks on a row reach the caller through the two listener properties.
 * The setters check that they run on the UI thread.
 */
package com.valsara.exifswissknife.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.model.MediaBean
import app.ui.util.assertUiThread
import app.ui.util.awaitViewAttachedToWindow
import app.ui.widget.ImageSettings
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.utils.ThumbUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HorizontalImageCarousel(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * The adapter keeps a reference back to this view so its click handlers can call the private
     * notify methods.
     */
    private val carouselAdapter = Adapter(this)

    var onMediaClickedListener: ((MediaBean) -> Unit)? = null

    /**
     * The returned Boolean tells whether the long click was consumed; with no listener set it
     * counts as not consumed.
     */
    var onMediaLongClickedListener: ((MediaBean) -> Boolean)? = null

    private fun notifyMediaClicked(media: MediaBean) {
        onMediaClickedListener?.invoke(media)
    }

    private fun notifyMediaLongClicked(media: MediaBean): Boolean {
        return onMediaLongClickedListener?.invoke(media) ?: false
    }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = carouselAdapter
    }

    private class Holder(imageView: View) : RecyclerView.ViewHolder(imageView) {

        /**
         * Set on every bind, so the click handlers created once per holder always read the row
         * currently shown; it is null until the first bind.
         */
        var item: Adapter.Item? = null
            private set

        private val thumbnail: ImageView = imageView.findViewById(R.id.carouselImage)
        private val highlightView: View = imageView.findViewById(R.id.carouselHighlight)
        private val markView: ImageView = imageView.findViewById(R.id.carouselMark)

        fun bind(media: Adapter.Item) {
            item = media
            ThumbUtils.setThumbnail(thumbnail, media.media)
            val visibility = if (media.highlighted) {
                View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the highlight's space, so toggling it does not
                // shift the layout.
                View.INVISIBLE
            }
            highlightView.visibility = visibility
            // Zero means no mark; any other value is used as a drawable resource id. Setting null
            // clears a mark left by an earlier row in a recycled view.
            val mark = if (media.mark == 0) {
                null
            } else {
                ContextCompat.getDrawable(itemView.context, media.mark)
            }
            markView.setImageDrawable(mark)
            media.toolTip?.let {
                // Main.immediate runs the coroutine at once when bind is already on the main
                // thread.
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    // The tooltip is shown only once the item view is attached, giving up after a second
                    if (!awaitViewAttachedToWindow(1_000L) { itemView.isAttachedToWindow }) {
                        return@launch
                    }
                    it.prepare(itemView)
                    it.show(itemView, media.gravity)
                    // The tooltip is cleared only after it is shown, so later rebinds do not show
                    // it again. If the wait times out, it stays on the item and the next bind
                    // tries again.
                    media.toolTip = null
                }
            }
        }
    }

    private class Adapter(val carousel: HorizontalImageCarousel) : RecyclerView.Adapter<Holder>() {

        class Item(
            val media: MediaBean,
            var mark: Int = 0,
            var highlighted: Boolean = false,
            var toolTip: ImageSettings? = null,
            var gravity: ImageSettings.Gravity = ImageSettings.Gravity.TOP
        )

        private val items = ArrayList<Item>(0)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.carousel_item, parent, false)
            val holder = Holder(view)
            // A click on a holder that was never bound does nothing, and a long click then reports
            // false.
            view.setOnClickListener {
                holder.item?.run { carousel.notifyMediaClicked(media) }
            }
            holder.itemView.setOnLongClickListener {
                holder.item?.run { carousel.notifyMediaLongClicked(media) } ?: false
            }
            return holder
        }

        fun setItems(images: List<MediaBean>) {
            // The `&&` form throws only when items already exist. A first call with an empty list
            // leaves items empty, so one more call is still accepted.
            items.isNotEmpty() && throw IllegalStateException("Adapter already set")
            images.forEach {
                items.add(Item(it))
            }
            notifyDataSetChanged()
        }

        fun setHighlighted(media: MediaBean, highlighted: Boolean) {
            assertUiThread()
            // Items are matched by path, and only the first match is changed if several items
            // share a path.
            val itemIndex = items.indexOfFirst { it.media.path == media.path }
            if (itemIndex < 0) {
                return
            }
            val item = items[itemIndex]
            // Skipping unchanged values avoids a needless rebind of the row.
            if (item.highlighted == highlighted) {
                return
            }
            item.highlighted = highlighted
            notifyItemChanged(itemIndex)
        }

        fun setMark(media: MediaBean, mark: Int) {
            assertUiThread()
            val itemIndex = items.indexOfFirst { it.media.path == media.path }
            if (itemIndex < 0) {
                return
            }
            val item = items[itemIndex]
            if (item.mark == mark) {
                return
            }
            item.mark = mark
            notifyItemChanged(itemIndex)
        }

        fun setToolTip(toolTip: ImageSettings, media: MediaBean, gravity: ImageSettings.Gravity) {
            assertUiThread()
            val itemIndex = items.indexOfFirst { it.media.path == media.path }
            if (itemIndex < 0) {
                return
            }
            val item = items[itemIndex]
            // Unlike the other setters this has no unchanged check, so each call rebinds the row
            // and queues the tooltip again.
            item.toolTip = toolTip
            item.gravity = gravity
            notifyItemChanged(itemIndex)
        }

        override fun getItemCount(): Int = items.size
    }

    fun setHighlighted(media: MediaBean, highlighted: Boolean) {
        carouselAdapter.setHighlighted(media, highlighted)
    }

    fun setMark(media: MediaBean, mark: Int) {
        carouselAdapter.setMark(media, mark)
    }

    fun setToolTip(toolTip: ImageSettings, media: MediaBean, gravity: ImageSettings.Gravity = ImageSettings.Gravity.TOP) {
        carouselAdapter.setToolTip(toolTip, media, gravity)
    }

    /**
     * Must be called once with the full list; a later call with a non-empty list already set
     * throws IllegalStateException.
     */
    fun setUp(images: List<MediaBean>) {
        carouselAdapter.setItems(images)
    }
}
