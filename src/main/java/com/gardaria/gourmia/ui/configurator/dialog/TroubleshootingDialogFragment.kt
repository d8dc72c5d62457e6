/*
 * Shows a full-screen troubleshooting dialog whose unpair button opens a bottom sheet listing a
 * fixed set of device-type codes. Picking a code closes the sheet and opens
 * UnpairInfoDialogFragment for that code as a child dialog. The sheet and the list adapter are
 * both built in onViewCreated. The item listener, which cancels the sheet, and the button handler,
 * which fills and shows it, share them.
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.ui.configurator.adapter.UnpairDevicesAdapter

class TroubleshootingDialogFragment : DialogFragment() {

    /**
     * Null until onViewCreated builds it. The same adapter is attached to every sheet view
     * inflated by the unpair button.
     */
    private var devices: UnpairDevicesAdapter? = null

    /**
     * Builds a bare titleless dialog with an empty layout as its initial content. The transparent
     * background and full-size window let this fragment's own layout cover the whole screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            Dialog(activity!!).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)

                setContentView(
                        RelativeLayout(activity).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                )

                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window?.setLayout(MATCH_PARENT, MATCH_PARENT)
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here because onCreate runs before the dialog and view are created.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_dont_see_device, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar? = view.findViewById(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar?.setNavigationOnClickListener { dismiss() }

        // One sheet for each view creation: the item listener cancels it and the unpair button
        // shows it.
        val sheetDialog = BottomSheetDialog(activity!!)

        val deviceItemListener = object : UnpairDevicesAdapter.DeviceItemListener {
            override fun onItemClick(deviceType: Int) {
                // Cancelling first keeps the sheet from staying open over the info dialog, which
                // hangs off this fragment's child manager.
                sheetDialog.cancel()
                UnpairInfoDialogFragment.newInstance(deviceType)
                        .show(childFragmentManager, "")
            }
        }

        // Each code in this list has a matching branch in UnpairInfoDialogFragment. A code added
        // here without one there would open an info screen that only sets its toolbar title.
        devices = UnpairDevicesAdapter((listOf(DeviceType.COFFEEMAKER_GCMW4750, DeviceType.COFFEEMAKER_GCM1108,
                DeviceType.COFFEEMAKER_GCM1120, DeviceType.PRESSURE_COOKER_GPC800, DeviceType.AIR_FRY_GTA_2800,
                DeviceType.SOUSVIDE_GMC650, DeviceType.MULTICOOKER_GMC522, DeviceType.MULTICOOKER_GMCW840,
                DeviceType.SOUSVIDE_GSV165, DeviceType.SOUSVIDE_GSV170)), deviceItemListener)

        val unpairButton: Button? = view.findViewById(R.id.btn_unpair)
        unpairButton?.setOnClickListener {
            // A fresh sheet view is inflated on each press and replaces the sheet's previous
            // content.
            val sheetView = activity!!.layoutInflater.inflate(R.layout.bottom_sheet_devices, null)
            val devicesList: RecyclerView = sheetView.findViewById(R.id.rv_devices)
            devicesList.adapter = devices
            sheetDialog.setContentView(sheetView)
            sheetDialog.show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Repeats the full-size layout from onCreateDialog now that the dialog is about to be
        // shown.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    companion object {

        fun newInstance(): TroubleshootingDialogFragment = TroubleshootingDialogFragment()
    }
}
