/*
 * Full-screen, title-less dialog that confirms pairing. It fills the pair_done message with the
 * SSID from its arguments. Its Done button finishes the hosting activity and then dismisses the
 * dialog itself. Create it through newInstance so that the SSID argument is present.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.gardaria.gourmia.R

class PairDoneFragment : DialogFragment() {

    private var mBtnDone: Button? = null
    private var mPairDone: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The no-title feature is requested here because window features must be set before any
        // content is added.
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent theme lets the full-screen layout supply its own background.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_pair_done, container, false)
        mBtnDone  = view.findViewById<Button>(R.id.btn_done)
        mBtnDone?.setOnClickListener(View.OnClickListener {
            activity?.finish()
            dismiss()
        })

        mPairDone = view.findViewById(R.id.tv_pair_done_text)
        // If no arguments are set, null is passed as the format argument.
        mPairDone?.text = getString(R.string.pair_done, arguments?.getString("SSID"))
        return view
    }

    override fun onStart() {
        super.onStart()
        // The size is set in onStart, once the dialog window exists, so that it fills the whole
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        /**
         * Stores the SSID under the "SSID" key, which onCreateView reads back.
         */
        fun newInstance(ssid:String): PairDoneFragment {
            val fragment = PairDoneFragment()
            val args = Bundle()
            args.putString("SSID", ssid)
            fragment.arguments = args
            return fragment
        }
    }


}
