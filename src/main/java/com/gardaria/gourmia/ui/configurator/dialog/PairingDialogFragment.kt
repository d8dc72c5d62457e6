/*
 * Progress dialog shown after the Wi-Fi credentials were sent to the appliance, until it answers.
 * The host dismisses it once isVisible(), which needs the fragment's own view.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.gardaria.gourmia.R

class PairingDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            progressView(activity!!, R.string.pairing_device)

    companion object {
        fun newInstance(): PairingDialogFragment {
            return PairingDialogFragment()
        }

        /** A spinner beside the message. */
        internal fun progressView(context: Context, message: Int): View {
            val padding = (24 * context.resources.displayMetrics.density).toInt()
            return LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(ProgressBar(context))
                addView(TextView(context).apply {
                    setText(message)
                    setPadding(padding, 0, 0, 0)
                })
            }
        }
    }
}
