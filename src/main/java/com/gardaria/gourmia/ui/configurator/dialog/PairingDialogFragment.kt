/*
 * Progress dialog shown after the Wi-Fi credentials were sent to the appliance, until it answers.
 * The host dismisses it.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.gardaria.gourmia.R

class PairingDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(getString(R.string.pairing_device))
        dialog.isIndeterminate = true
        return dialog
    }

    companion object {
        fun newInstance(): PairingDialogFragment {
            return PairingDialogFragment()
        }
    }
}
