/*
 * Progress dialog shown while the phone joins the appliance's own hotspot. The host dismisses it
 * once isVisible(), which needs the fragment's own view.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gardaria.gourmia.R

class ConnectionDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            PairingDialogFragment.progressView(activity!!, R.string.connecting_to_device)

    companion object {
        fun newInstance(): ConnectionDialogFragment {
            return ConnectionDialogFragment()
        }
    }
}
