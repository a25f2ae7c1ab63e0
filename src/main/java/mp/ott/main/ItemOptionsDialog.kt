/*
 * Offers play, download and license actions for one MediaItem in a list dialog titled with its
 * title, and passes the chosen item back to the host activity. newInstance stores the item in the
 * arguments, onCreateDialog reads it back, and onAttach binds the activity as the OptionsListener.
 */
package mp.ott.main

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import org.frontemusicv3.unimusic.R

class ItemOptionsDialog : android.support.v4.app.DialogFragment() {
    private var listener: OptionsListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            // A null activity gives a null listener; an activity that does not implement
            // OptionsListener fails the cast and is rethrown with the activity's string as the
            // message.
            listener = activity as OptionsListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString())
        }
    }

    interface OptionsListener {
        fun onPlay(item: MediaItem)
        fun onDownload(item: MediaItem)
        fun onLicense(item: MediaItem)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The item is expected under "item", which newInstance puts there. A dialog built without
        // those arguments fails here.
        val item = arguments.getSerializable("item") as MediaItem
        val builder = AlertDialog.Builder(activity)
        // The strings must stay in this order, because the click handler maps positions to
        // actions.
        val options = arrayOf(getString(R.string.play_string), getString(R.string.download_string), getString(R.string.license_string))
        builder.setTitle(item.title)
        // which follows the order of options: 0 play, 1 download, 2 license.
        builder.setItems(options) { _, which ->
            when (which) {
                0 -> listener!!.onPlay(item)
                1 -> listener!!.onDownload(item)
                2 -> listener!!.onLicense(item)
            }
        }
        return builder.create()
    }

    companion object FACTORY {

        /**
         * Puts the item in the arguments Bundle, which the fragment manager keeps, so the item is
         * still there when the dialog is re-created.
         */
        fun newInstance(item: MediaItem): ItemOptionsDialog {
            val args = Bundle()
            args.putSerializable("item", item)
            val dialog = ItemOptionsDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
