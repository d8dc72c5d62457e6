/*
 * Shows a full-screen page of unpairing instructions for a single device-type code. newInstance
 * stores the code in the arguments under DEVICE_TYPE. onViewCreated reads it back, chooses an
 * image and a text for that code, and sets the toolbar title from DeviceUtils. The close icon in
 * the toolbar dismisses the dialog.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.utils.DeviceUtils

class UnpairInfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Takes the default dialog, which already uses the style set in onCreate, and asks its
        // window for no title before any content is attached.
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate so the translucent, titleless platform theme is already in place
        // when the base onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_unpair_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar? = view.findViewById(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar?.setNavigationOnClickListener { this@UnpairInfoDialogFragment.dismiss() }

        // The fallback runs only when there is no arguments Bundle: the dialog is dismissed and no
        // views are filled. If a Bundle exists without the key, getInt returns 0 and the code
        // below runs with that value.
        val type = arguments?.getInt(DEVICE_TYPE) ?: run {
            dialog.dismiss()
            return@onViewCreated
        }

        // Both views are used without null checks, so the layout must contain both ids. In the
        // chain below, each matched code sets both the image and the text. For example,
        // COFFEEMAKER_GCM1108 selects the gcm1108 image and its unpair text. A code that matches
        // no branch leaves the layout's own defaults in place.
        val unpairImage: ImageView = view.findViewById(R.id.iv_unpair_image)
        val unpairText: TextView = view.findViewById(R.id.tv_unpair_text)

        // Device type codes, as passed in by the troubleshooting list
        if (type == DeviceType.COFFEEMAKER_GCMW4750) {
            unpairImage.setImageResource(R.drawable.gwc4750_pair)
            unpairText.text = getString(R.string.gwc4570_unpair_text)
        } else if (type == DeviceType.COFFEEMAKER_GCM1108) {
            unpairImage.setImageResource(R.drawable.gcm1108)
            unpairText.text = getString(R.string.gcm1108_unpair_text)
        } else if (type == DeviceType.COFFEEMAKER_GCM1120) {
            unpairImage.setImageResource(R.drawable.gcm1120)
            unpairText.text = getString(R.string.gcm1120_unpair_text)
        } else if (type == DeviceType.TEAMAKER_GWTC8500) {
            unpairImage.setImageResource(R.drawable.gwtc8500_pair)
            unpairText.text = getString(R.string.gwtc8500_unpair_text)
        } else if (type == DeviceType.FRIDGE_BUTTON) {
            unpairImage.setImageResource(R.drawable.fridge)
            unpairText.text = getString(R.string.gwc4570_unpair_text)
        } else if (type == DeviceType.AIR_FRY_GTA_2800) {
            unpairImage.setImageResource(R.drawable.gta2800_unpair)
            unpairText.text = getString(R.string.gta2800_unpair_text)
        } else if (type == DeviceType.PRESSURE_COOKER_GPC800) {
            unpairImage.setImageResource(R.drawable.gpc800_pair)
            unpairText.text = getString(R.string.gpc800_unpair_text)
        } else if (type == DeviceType.SOUSVIDE_GMC650) {
            unpairImage.setImageResource(R.drawable.gmc650_pair)
            unpairText.text = getString(R.string.gmc650_unpair_text)
        } else if (type == DeviceType.MULTICOOKER_GMC522) {
            unpairImage.setImageResource(R.drawable.gmc522_pair)
            unpairText.text = getString(R.string.gmc522_unpair_text)
        } else if (type == DeviceType.MULTICOOKER_GMCW840) {
            unpairImage.setImageResource(R.drawable.gmcw840)
            unpairText.text = getString(R.string.gmcw420_unpair_text)
        } else if (type == DeviceType.SOUSVIDE_GSV165) {
            unpairImage.setImageResource(R.drawable.gsv165)
            unpairText.text = getString(R.string.gsv165_unpair_text)
        } else if (type == DeviceType.SOUSVIDE_GSV170) {
            unpairImage.setImageResource(R.drawable.gsv170)
            unpairText.text = getString(R.string.gsv170_unpair_text)
        }

        // Set after the chain for every code, including codes that matched no branch, so the title
        // always comes from DeviceUtils.
        toolbar?.title = DeviceUtils.getDeviceModelByType(type)
    }

    override fun onStart() {
        super.onStart()
        // Reapplies the full-screen size once the dialog starts. The window is assumed non-null
        // whenever a dialog exists.
        dialog?.let { it.window!!.setLayout(MATCH_PARENT, MATCH_PARENT) }
    }

    companion object {
        /**
         * Argument key written by newInstance and read in onViewCreated.
         */
        const val DEVICE_TYPE = "DEVICE_TYPE"

        /**
         * The code travels in the arguments Bundle rather than in a field, so it is still there
         * when the framework recreates the fragment.
         */
        fun newInstance(deviceType: Int): UnpairInfoDialogFragment {
            val fragment = UnpairInfoDialogFragment()
            val args = Bundle()
            args.putInt(DEVICE_TYPE, deviceType)
            fragment.arguments = args
            return fragment
        }
    }
}
