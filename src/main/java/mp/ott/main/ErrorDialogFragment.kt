/*
 * Shows an error dialog saying the application could not initialize, with retry and quit buttons
 * that call back into the host. onAttach requires the host context to implement ErrorListener and
 * throws ClassCastException otherwise. The buttons use safe calls, so they do nothing if no
 * listener was set.
 */
package mp.ott.main

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import org.frontemusicv3.unimusic.R

class ErrorDialogFragment : android.support.v4.app.DialogFragment() {
    private var listener: ErrorListener? = null
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The exception's message is the context's string form, which identifies the host that
        // lacks ErrorListener.
        if (context !is ErrorListener) {
            throw ClassCastException(context.toString())
        }
        listener = context
    }

    interface ErrorListener {
        fun onRetry()
        fun onQuit()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setCancelable(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_retry)) { _, _ -> listener?.onRetry() }
        dialog.setMessage(getString(R.string.cant_initialize_application))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_quit)) { _, _ -> listener?.onQuit() }
        return dialog
    }

    companion object FACTORY {

        fun create(): ErrorDialogFragment {
            return ErrorDialogFragment()
        }
    }
}
