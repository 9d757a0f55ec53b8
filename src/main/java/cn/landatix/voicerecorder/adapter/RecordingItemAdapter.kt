/*
 * Shows a list of recordings as expandable card rows, with at most one row expanded at a time. The
 * expanded row is tracked in `selectedItem` as an adapter position, or `UNSELECTED` (-1) when none
 * is expanded. Each `ViewHolder` finds its views once. `bind()` then fills in the text, forwards
 * play, stop, delete, share, rename and seek actions to the host `MainActivity`, and expands or
 * collapses the row to match the selection. A click on the expand button collapses the previously
 * selected row and moves or clears the selection, and expansion callbacks repaint the background
 * and scroll the row into view. `setData`, `setSelected` and `setEditMode` only change fields, so
 * rows show the new state only when they are next bound.
 */
package cn.landatix.voicerecorder.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import cn.landatix.voicerecorder.MainActivity
import cn.landatix.voicerecorder.R
import cn.landatix.voicerecorder.db.RecordingItem
import cn.landatix.voicerecorder.utils.RecordUtils

import java.io.File

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * `context` must be a `MainActivity`, because every holder casts it. `recyclerView` is used to
 * find the holders of other positions, such as the previously selected row.
 */
class RecordingItemAdapter(var items : List<RecordingItem>, var recyclerView: RecyclerView, var context: Context) : RecyclerView.Adapter<RecordingItemAdapter.ViewHolder>(){

    /**
     * Set in each `ViewHolder`'s `init`, so it stays uninitialized until the first holder is
     * created, and reading it earlier throws.
     */
    lateinit var activity: MainActivity
    var is_edit_mode: Boolean = false
    val UNSELECTED = -1
    var selectedItem = UNSELECTED

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener{


        lateinit var expandableLayout : ExpandableLayout
        lateinit var expandButton : TextView
        lateinit var layout_item : LinearLayout

        lateinit var file_name_text : TextView
        lateinit var file_length_text : TextView
        lateinit var btn_item_more : ImageButton
        lateinit var file_date_added_text : TextView

        lateinit var seekbar : SeekBar
        lateinit var current_progress_text_view : TextView
        lateinit var file_length_text_view : TextView

        lateinit var btn_item_play : ImageButton
        lateinit var btn_item_stop : ImageButton
        lateinit var btn_item_delete : ImageButton
        lateinit var btn_item_share: ImageButton
        lateinit var btn_item_edit: ImageButton

        lateinit var item_checkbox: AppCompatCheckBox
        lateinit var iv_item_icon: ImageView

        init {
            // A non-`MainActivity` context makes this cast throw `ClassCastException` when the
            // first row is created.
            activity = context as MainActivity


            expandableLayout = itemView.findViewById(R.id.expandable_layout)
            // The overshoot interpolator makes the expand and collapse animation pass its end size
            // briefly before settling.
            expandableLayout.setInterpolator(OvershootInterpolator())
            expandableLayout.setOnExpansionUpdateListener(this)

            expandButton = itemView.findViewById(R.id.expand_button)
            expandButton.setOnClickListener(this)

            layout_item = itemView.findViewById(R.id.layout_item)

            file_name_text = itemView.findViewById(R.id.file_name_text)
            file_length_text = itemView.findViewById(R.id.file_length_text)
            btn_item_more = itemView.findViewById(R.id.btn_item_more)
            file_date_added_text = itemView.findViewById(R.id.file_date_added_text)

            seekbar = itemView.findViewById(R.id.seekbar)
            current_progress_text_view = itemView.findViewById(R.id.current_progress_text_view)
            file_length_text_view = itemView.findViewById(R.id.file_length_text_view)

            btn_item_play = itemView.findViewById(R.id.btn_item_play)
            btn_item_stop = itemView.findViewById(R.id.btn_item_stop)
            btn_item_delete = itemView.findViewById(R.id.btn_item_delete)
            btn_item_share = itemView.findViewById(R.id.btn_item_share)
            btn_item_edit = itemView.findViewById(R.id.btn_item_edit)

            item_checkbox = itemView.findViewById(R.id.item_checkbox)
            iv_item_icon = itemView.findViewById(R.id.iv_item_icon)

        }

        // In edit mode the checkbox replaces the item icon
        fun toggleEditMode() {
            if (!is_edit_mode) {
                item_checkbox.visibility = View.GONE
                iv_item_icon.visibility = View.VISIBLE
            } else {
                item_checkbox.visibility = View.VISIBLE
                iv_item_icon.visibility = View.GONE
            }
        }

        fun bind() {
            // Uses the holder's own `adapterPosition`, not the position passed to
            // `onBindViewHolder`, both for the selection test and for the lookup below.
            val isSelected = adapterPosition == selectedItem

            val item = items[adapterPosition]
            file_name_text.text = item.name
            // The same duration text appears twice: in the row header and next to the seek bar.
            file_length_text.text = RecordUtils.timeStr(item.length)
            file_date_added_text.text = RecordUtils.dateStr(itemView.context,item.time)
            file_length_text_view.text = RecordUtils.timeStr(item.length)

            if (isSelected) {
                layout_item.setBackgroundColor(context.resources.getColor(R.color.selected_bg));
            } else {
                layout_item.setBackgroundColor(context.resources.getColor(android.R.color.transparent));
            }

            // Listeners are set again on every bind, so each lambda captures the item bound this
            // time, and a recycled holder never acts on the recording it showed before.
            btn_item_play.setOnClickListener {
                activity.doPlay(item)
            }
            btn_item_stop.setOnClickListener { activity.stopPlaying() }
            btn_item_delete.setOnClickListener {
                activity.stopPlaying()
                activity.deleteById(item)
            }

            btn_item_share.setOnClickListener {
                shareRecordItem(item)
            }


            btn_item_edit.setOnClickListener {
                activity.renameRecordItem(item)
            }

            btn_item_more.setOnClickListener {
                val menu = PopupMenu(context, btn_item_more)
                val inflater = menu.menuInflater
                inflater.inflate(R.menu.record_item_popup, menu.menu)
                menu.show()
                // The listener is attached after `show()`. It returns true for every menu id,
                // including ones not matched below, which marks each click as handled.
                menu.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.action_rename -> {
                            activity.renameRecordItem(item)
                        }
                        R.id.action_share -> {
                            shareRecordItem(item)
                        }
                        R.id.action_delete -> {
                            activity.deleteById(item)
                        }

                    }
                    true
                }
            }

            // Replaced on each bind, like the click listeners, so seeking always targets this
            // row's current item.
            seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // The bar seeks in this row's recording, also before it was ever played.
                        activity.current_item = item
                        activity.onProgressChanged(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    activity.onStartTrackingTouch()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // The activity receives the `SeekBar` itself and can read its final progress
                    // when the drag ends.
                    activity.onStopTrackingTouch(seekBar)
                }
            })

            expandButton.isSelected = isSelected
            // The animated expand means that binding the selected row fires `EXPANDING` in
            // `onExpansionUpdate`, which resets its seek bar to 0 and scrolls to it.
            expandableLayout.setExpanded(isSelected, true)


            // Runs on every bind, so switching edit mode takes effect row by row as rows are
            // rebound.
            toggleEditMode()
        }

        override fun onClick(v: View?) {
            // Returns null when nothing is selected (-1) or the selected row is off screen. The
            // safe calls then skip the collapse, and that row shows as collapsed on its next bind
            // because the selection has moved.
            val holder =
                recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
            holder?.expandButton?.isSelected = false
            holder?.expandableLayout?.collapse()

            // Any click while a row is expanded stops playback, whether the click collapses that
            // row or switches to another one.
            if (selectedItem != UNSELECTED) {
                activity.stopPlaying()
            }

            // With row 2 selected, clicking row 2 collapses it through the lookup above and sets
            // the selection to -1. Clicking row 5 instead collapses row 2, expands row 5 and sets
            // `selectedItem` to 5.
            if (adapterPosition == selectedItem) {
                selectedItem = UNSELECTED
            } else {
                expandButton.isSelected = true
                expandableLayout.expand()

                selectedItem = adapterPosition
            }
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            if (state == ExpandableLayout.State.EXPANDING) {
                // The lookup is for this holder's own position, so it normally returns this
                // holder; it is null when the row is not currently laid out.
                val holder = recyclerView.findViewHolderForAdapterPosition(adapterPosition) as RecordingItemAdapter.ViewHolder?
                if (holder != null) {
                    holder.layout_item.setBackgroundColor(context.resources.getColor(R.color.selected_bg))
                    // Each expansion starts the seek bar at 0, whatever progress the recycled view
                    // held before.
                    holder.seekbar.progress = 0
                }

                // adapterPosition is NO_POSITION when the holder is no longer bound to an item, and
                // scrolling to it must be avoided.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    recyclerView.smoothScrollToPosition(adapterPosition)
                }
            } else if (state == ExpandableLayout.State.COLLAPSED) {
                val holder = recyclerView.findViewHolderForAdapterPosition(adapterPosition) as RecordingItemAdapter.ViewHolder?
                if (holder != null) {
                    holder.layout_item.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
                }
            }
        }


        // Shares the recording's audio file through a chooser
        fun shareRecordItem(item: RecordingItem){
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // The MIME type is fixed at `audio/mp4` for every recording.
            shareIntent.type = "audio/mp4"
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is the package name, so it must match a `FileProvider` declared with
            // that authority. `getUriForFile` throws `IllegalArgumentException` when the file lies
            // outside that provider's configured paths.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName,
                File(item.filePath)))
            activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.dialog_share)))

        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // `bind()` reads `adapterPosition` itself, so the `position` argument is unused.
        holder.bind()
    }

    fun setData(mItems: List<RecordingItem>){
        // The old selection is cleared because its position refers to the previous list. No change
        // notification is sent here.
        selectedItem = UNSELECTED
        this.items = mItems
    }

    fun setSelected(index : Int){
        // No bounds check is made; passing -1 clears the selection.
        this.selectedItem = index
    }

    fun setEditMode(isEdit : Boolean){
        // Only stores the flag; each row applies it in `toggleEditMode()` the next time it is
        // bound.
        this.is_edit_mode = isEdit
    }


}
