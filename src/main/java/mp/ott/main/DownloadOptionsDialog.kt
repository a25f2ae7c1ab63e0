/*
 * Builds a two-item dialog for one DownloadResult. newInstance stores the result under "result" in
 * the fragment arguments, and onCreateDialog reads it back for the title and the item payload. A
 * tap on index 0 or 1 calls onPlay or onShare on the host activity captured in onAttach. Create
 * the dialog through newInstance, because onCreateDialog throws without those arguments.
 */
package mp.ott.main

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import org.frontemusicv3.unimusic.R

/**
 * Options of a recorded download: Play and Share, handed to the host activity's
 * DownloadResultListener.
 */
class DownloadOptionsDialog : android.support.v4.app.DialogFragment() {
    private var listener: DownloadResultListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // A host that does not implement DownloadResultListener makes this cast throw
        // ClassCastException, and a null activity leaves listener null so a later tap throws at
        // the !! call.
        listener = activity as DownloadResultListener?
    }

    interface DownloadResultListener {
        fun onPlay(result: DownloadResult?)
        fun onShare(result: DownloadResult?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val result = arguments.getSerializable("result") as DownloadResult
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(result.title)
        builder.setItems(arrayOf(getString(R.string.play_string), getString(R.string.share_string))) { _, which ->
            when (which) {
                0 -> listener!!.onPlay(result)
                1 -> listener!!.onShare(result)
            }
        }
        return builder.create()
    }

    companion object {

        fun newInstance(result: DownloadResult): DownloadOptionsDialog {
            val args = Bundle()
            args.putSerializable("result", result)
            val dialog = DownloadOptionsDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
