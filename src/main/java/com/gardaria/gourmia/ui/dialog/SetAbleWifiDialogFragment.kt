/*
 * Asks for the home Wi-Fi name and password, sends them to a GSV-150 in link mode through the
 * smart-config activator, and waits for the device to answer on the local network. The device
 * found is stored and synced like AbleConfiguratorActivity does, then PairDoneFragment is shown.
 */
package com.gardaria.gourmia.ui.dialog

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.DeviceManager
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.model.UserDevice
import com.gardaria.gourmia.ui.configurator.dialog.PairDoneFragment
import com.gardaria.gourmia.utils.DeviceUtils
import com.gardaria.syncleolib.udp.model.DeviceToken
import com.gardaria.syncleolib.utils.ByteUtils
import galbetia.matrix.MatrixCallback
import galbetia.matrix.MatrixError
import galbetia.matrix.MatrixReceiver
import galbetia.matrix.activator.DeviceActivator
import galbetia.matrix.activator.DeviceType
import galbetia.matrix.local.AbleLinkingFind
import galbetia.matrix.local.LocalDevice
import galbetia.matrix.util.NetworkUtils
import java.util.Date

class SetAbleWifiDialogFragment : DialogFragment() {

    private var activator: DeviceActivator? = null
    private var linkingFind: AbleLinkingFind? = null
    private var waitDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_able_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.choose_wifi)
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { dismiss() }

        val ssidView = view.findViewById<EditText>(R.id.et_ssid)
        val passwordView = view.findViewById<EditText>(R.id.et_password)
        ssidView.setText(NetworkUtils.getSSID(activity))
        view.findViewById<View>(R.id.btn_connect).setOnClickListener {
            link(ssidView.text.toString(), passwordView.text.toString())
        }
    }

    private fun link(ssid: String, password: String) {
        stop()
        waitDialog = ProgressDialog(activity)
        waitDialog?.setTitle(getString(R.string.pairing_device))
        waitDialog?.show()

        activator = DeviceActivator.of(DeviceType.ESP8266)
        activator?.startAbleLink(ssid, password, TIMEOUT)
        val find = AbleLinkingFind(TIMEOUT, INTERVAL, MatrixReceiver<LocalDevice> { device ->
            Handler(Looper.getMainLooper()).post { onLinked(device, ssid) }
        })
        linkingFind = find
        find.execute(object : MatrixCallback<Void> {
            override fun success(result: Void?) {}

            override fun error(error: MatrixError?) {
                Handler(Looper.getMainLooper()).post {
                    if (linkingFind === find) {
                        stop()
                        Toast.makeText(activity, R.string.device_not_found, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    private fun onLinked(localDevice: LocalDevice, ssid: String) {
        if (linkingFind == null) return
        stop()
        val id = localDevice.physicalDeviceId.toLowerCase()
        val device = UserDevice(id, ByteUtils.parseMacBytes("00000000000000000000$id"), 9)
        device.title = DeviceUtils.getDeviceModelByType(9)
        device.deviceVendor = "Gourmia"
        device.lastModified = Date()
        DatabaseHelper.getInstance(activity).addUserDevice(device)
        DeviceManager.getInstance(activity).syncDevices()
        AnalyticsApi.track(device, DeviceToken(device.token), AnalyticsApi.DeviceEvent.Paired, HashMap<String, Any>())
        PairDoneFragment.newInstance(ssid).show(fragmentManager!!, "PairDoneFragment")
        dismiss()
    }

    private fun stop() {
        activator?.stopAblelink()
        activator = null
        linkingFind?.cancel()
        linkingFind = null
        waitDialog?.dismiss()
    }

    override fun onDestroyView() {
        stop()
        super.onDestroyView()
    }

    companion object {
        private const val TIMEOUT = 60_000
        private const val INTERVAL = 1_000

        fun newInstance(): SetAbleWifiDialogFragment {
            return SetAbleWifiDialogFragment()
        }
    }
}
