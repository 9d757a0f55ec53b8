/*
 * Drives the history list's row actions under Robolectric: expanding, deleting through the popup
 * menu and a confirm dialog, renaming through a dialog, sharing, searching and edit mode. Each
 * test starts from two real files in the record folder with matching database rows. It then checks
 * the outcome on disk, in the database and in the list. Dialogs are answered by clicking their
 * buttons and idling the main looper, and list changes that may arrive later are awaited with
 * waitFor.
 */
package cn.landatix.voicerecorder

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView

import cn.landatix.voicerecorder.db.RecordingItem
import cn.landatix.voicerecorder.db.RecordingItemService
import cn.landatix.voicerecorder.utils.RecordUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ManageTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is the folder the app records into: SOUND_STORE_DIR is a format string filled with the
     * emulated external storage path.
     */
    private val folder = File(String.format(Locale.getDefault(), RecordUtils.SOUND_STORE_DIR, Environment.getExternalStorageDirectory().absolutePath))
    private lateinit var activity: MainActivity

    /** Two recordings in the record folder: rows "b.mp3" (newer) and "a.mp3". */
    @Before
    fun setUp() {
        folder.mkdirs()
        // withIndex gives a.mp3 time 0 and b.mp3 time 1, so b.mp3 is newer and lists first. Each
        // file's content is its own name, which lets the rename tests tell the files apart after a
        // move.
        for ((time, name) in listOf("a.mp3", "b.mp3").withIndex()) {
            File(folder, name).writeText(name)
            RecordingItemService(context).insert(RecordingItem(null, File(folder, name).path, name, 1000, time.toLong()))
        }
        activity = launch(2)
    }

    private fun name(position: Int) = activity.row(position).findViewById<TextView>(R.id.file_name_text).text.toString()

    private fun expanded(position: Int): Boolean {
        // Runs half a second of pending and delayed main-thread work before the row's visibility
        // is read, so a toggle started by a click has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity.row(position).findViewById<View>(R.id.expandable_layout).visibility == View.VISIBLE
    }

    private fun answer(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling lets whatever the button's handler posted run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rename(position: Int, newName: String) {
        activity.row(position).click(R.id.btn_item_edit)
        // The EditText holds only the base name; the extension is shown separately in tv_extension
        // and is put back on.
        ShadowAlertDialog.getLatestDialog().findViewById<EditText>(R.id.new_name).setText(newName)
        answer(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun expandOneRowAtATime() {
        // The newest row starts expanded. Expanding row 1 collapses row 0, and a second click on
        // row 1 collapses it again.
        assertTrue(expanded(0))
        activity.row(1).click(R.id.expand_button)
        assertTrue(expanded(1))
        assertFalse(expanded(0))
        activity.row(1).click(R.id.expand_button)
        assertFalse(expanded(1))
    }

    @Test
    fun deleteFromThePopupMenuAfterYes() {
        activity.row(0).click(R.id.btn_item_more)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The same popup's listener is called directly, so the delete can be asked for twice
        // without reopening the menu.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_delete))
        // The negative answer comes first, and the file must survive it.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(File(folder, "b.mp3").exists())

        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_delete))
        answer(DialogInterface.BUTTON_POSITIVE)
        // The row count is awaited rather than assumed right after idling.
        waitFor { activity.recordingItemAdapter!!.itemCount == 1 }
        assertEquals("b.mp3 deleted", ShadowToast.getTextOfLatestToast())
        assertFalse(File(folder, "b.mp3").exists())
        assertEquals(listOf("a.mp3"), RecordingItemService(context).list().map { it.name })
    }

    @Test
    fun renameKeepsTheExtension() {
        activity.row(1).click(R.id.btn_item_edit)
        val dialog = ShadowAlertDialog.getLatestDialog()
        // Row 1 is a.mp3; only its base name is put in the field.
        assertEquals("a", dialog.findViewById<EditText>(R.id.new_name).text.toString())
        assertEquals(".mp3", dialog.findViewById<TextView>(R.id.tv_extension).text.toString())
        rename(1, "c")

        waitFor { name(1) == "c.mp3" }
        assertFalse(File(folder, "a.mp3").exists())
        // The new file holds a.mp3's content, so the file was moved rather than rewritten.
        assertEquals("a.mp3", File(folder, "c.mp3").readText())
        // Index 1 is still this item, since renaming does not change its time.
        assertEquals(File(folder, "c.mp3").path, RecordingItemService(context).list()[1].filePath)
    }

    @Test
    fun renameToABlankOrExistingNameChangesNothing() {
        // A blank name must change nothing.
        rename(1, "  ")
        // b plus the kept .mp3 collides with the other file and gives the "already exists" toast.
        rename(1, "b")

        assertEquals("b.mp3 already exists", ShadowToast.getTextOfLatestToast())
        // Both files, the list row and the database are unchanged after both attempts.
        assertEquals("a.mp3", File(folder, "a.mp3").readText())
        assertEquals("b.mp3", File(folder, "b.mp3").readText())
        assertEquals("a.mp3", name(1))
        assertEquals(listOf("b.mp3", "a.mp3"), RecordingItemService(context).list().map { it.name })
    }

    @Test
    fun shareSendsTheFileThroughTheFileProvider() {
        activity.row(0).click(R.id.btn_item_share)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The file is shared as a content URI, with authority cn.landatix.voicerecorder, segment
        // records and then the file name, instead of its storage path.
        assertEquals(Uri.parse("content://cn.landatix.voicerecorder/records/b.mp3"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Without the read grant the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun searchNarrowsTheList() {
        // A partial name: only a.mp3 contains "a.mp", so the list must narrow to one row.
        activity.findViewById<EditText>(R.id.etSearch).setText("a.mp")
        waitFor { activity.recordingItemAdapter!!.itemCount == 1 }
        assertEquals("a.mp3", name(0))
    }

    @Test
    fun editModeShowsCheckboxes() {
        activity.findViewById<View>(R.id.btnEditAll).performClick()
        // Idling lets the rows rebind before row 0 is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.item_checkbox).visibility)
        // In edit mode the checkbox takes the place of the item icon.
        assertEquals(View.GONE, activity.row(0).findViewById<View>(R.id.iv_item_icon).visibility)
    }
}
