/*
 * Progress dialog shown while the phone joins the appliance's own hotspot. The host dismisses it.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.gardaria.gourmia.R

class ConnectionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(getString(R.string.connecting_to_device))
        dialog.isIndeterminate = true
        return dialog
    }

    companion object {
        fun newInstance(): ConnectionDialogFragment {
            return ConnectionDialogFragment()
        }
    }
}
