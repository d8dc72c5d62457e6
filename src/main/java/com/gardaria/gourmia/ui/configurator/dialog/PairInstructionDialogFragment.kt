/*
 * Full-screen dialog that shows pairing instructions for one numeric device type. newInstance
 * stores the type in the arguments. onViewCreated then picks an image and a text for that type and
 * puts the type's name in the toolbar. The host registers an OnDialogResultListener before showing
 * the dialog: every close reports 1 through onDismiss, and a cancel also reports 0 through
 * onCancel. The toolbar back arrow dismisses the dialog.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.utils.DeviceUtils

class PairInstructionDialogFragment : DialogFragment() {


    private val TAG = PairInstructionDialogFragment::class.java.simpleName
    /**
     * Set only through the setter and not kept in the arguments; while it is null, closing reports
     * nothing.
     */
    private var mListener: OnDialogResultListener? = null

    public fun setOnDialogResultListener(listener: OnDialogResultListener) {
        this.mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            // Requested before the dialog has content, because window features can't be added
            // afterwards.
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {

        // The views are filled in onViewCreated, where the arguments and the toolbar are read.
        return inflater.inflate(R.layout.fragment_pair_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp)
        // The back arrow dismisses without cancelling, so the listener receives only 1.
        toolbar.setNavigationOnClickListener {
            dismiss()
        }

        // This is null only when no arguments exist at all. A missing key returns 0, which matches
        // no branch below.
        var deviceType = arguments?.getInt(DEVICE_TYPE)

        if (deviceType == null) {
            this@PairInstructionDialogFragment.dismiss()
            return
        }

        val pairImage: ImageView = view.findViewById(R.id.iv_pair_image)
        val pairText: TextView = view.findViewById(R.id.tv_pair_text)

        // A type that is not listed keeps the image and text from the inflated layout, but the
        // toolbar title is still set.
        when (deviceType) {
            DeviceType.COFFEEMAKER_GCMW4750 -> {
                pairImage.setImageResource(R.drawable.gwc4750_pair)
                pairText.text = getString(R.string.gwc4750_pair_text)
            }
            DeviceType.COFFEEMAKER_GCM1108 -> {
                pairImage.setImageResource(R.drawable.gcm1108)
                pairText.text = getString(R.string.gcm1108_pair_text)
            }
            DeviceType.COFFEEMAKER_GCM1120 -> {
                pairImage.setImageResource(R.drawable.gcm1120)
                pairText.text = getString(R.string.gcm1120_pair_text)
            }
            DeviceType.TEAMAKER_GWTC8500 -> {
                pairImage.setImageResource(R.drawable.gwtc8500_pair)
                pairText.text = getString(R.string.gwtc8500_pair_text)
            }
            DeviceType.FRIDGE_BUTTON -> {
                pairImage.setImageResource(R.drawable.fridge)
                pairText.text = getString(R.string.gwc4750_pair_text)
            }
            DeviceType.AIR_FRY_GTA_2800 -> {
                pairImage.setImageResource(R.drawable.gta2800_pair)
                pairText.text = getString(R.string.gta2800_pair_text)
            }
            DeviceType.PRESSURE_COOKER_GPC800 -> {
                pairImage.setImageResource(R.drawable.gpc800_pair)
                pairText.text = getString(R.string.gpc800_pair_text)
            }
            DeviceType.SOUSVIDE_GMC650 -> {
                pairImage.setImageResource(R.drawable.gmc650_pair)
                pairText.text = getString(R.string.gmc650_pair_text)
            }
            DeviceType.MULTICOOKER_GMC522 -> {
                pairImage.setImageResource(R.drawable.gmc522_pair)
                pairText.text = getString(R.string.gmc522_pair_text)
            }
            DeviceType.MULTICOOKER_GMCW840 -> {
                pairImage.setImageResource(R.drawable.gmcw840_pair)
                pairText.text = getString(R.string.gmcw420_pair_text)
            }
            DeviceType.SOUSVIDE_GSV165 -> {
                pairImage.setImageResource(R.drawable.gsv165)
                pairText.text = getString(R.string.gsv165_pair_text)
            }
            DeviceType.SOUSVIDE_GSV170 -> {
                pairImage.setImageResource(R.drawable.gsv170)
                pairText.text = getString(R.string.gsv170_pair_text)
            }
        }

        // Reached by every non-null type, including the ones that have no branch above.
        toolbar.title =  DeviceUtils.getDeviceNameByType(deviceType)
    }


    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Runs on every close, including one that follows a cancel.
        mListener?.onResult(1)
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // A cancel from the back key or a touch outside the dialog is followed by a dismiss, so
        // the listener sees 0 and then 1.
        mListener?.onResult(0)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Sized in onStart, once the window exists, so the dialog covers the whole screen.
            it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Receives 1 when the dialog is dismissed and 0 when it is cancelled.
     */
    interface OnDialogResultListener {
        fun onResult(value: Int)
    }

    companion object {

        const val DEVICE_TYPE = "DEVICE_TYPE"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         *
         * @return A new instance of fragment PairInstructionDialogFragment.
         */
        fun newInstance(deviceType: Int): PairInstructionDialogFragment {
            val fragment = PairInstructionDialogFragment()
            val args = Bundle()
            // Stored under DEVICE_TYPE, the key that onViewCreated reads with getInt.
            args.putInt(DEVICE_TYPE, deviceType)
            fragment.arguments = args
            return fragment
        }
    }


}
