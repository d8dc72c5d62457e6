/*
 * Searches the local network for devices through the MatrixLocal device manager while a progress
 * dialog is shown. Each device found becomes a stored UserDevice: the record is built, saved
 * through DatabaseHelper, and DeviceManager is asked to sync. A Paired analytics event is then
 * sent, and PairDoneFragment is shown with the current SSID. Both callbacks hide the progress
 * dialog and reveal the pair-info view, and success shows PairDoneFragment, by posting to the main
 * looper, so those view changes run on the UI thread whichever thread the callback arrives on. The
 * Next button opens SetAbleWifiDialogFragment instead.
 */
package com.gardaria.gourmia.ui.configurator

import galbetia.matrix.MatrixCallback
import galbetia.matrix.MatrixError
import galbetia.matrix.local.LocalDevice
import galbetia.matrix.local.MatrixLocal
import galbetia.matrix.util.NetworkUtils
import android.app.ProgressDialog
import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.DeviceManager
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.model.UserDevice
import com.gardaria.gourmia.ui.configurator.dialog.PairDoneFragment
import com.gardaria.gourmia.ui.dialog.SetAbleWifiDialogFragment
import com.gardaria.gourmia.utils.DeviceUtils
import com.gardaria.syncleolib.udp.model.DeviceToken
import com.gardaria.syncleolib.utils.ByteUtils
import java.util.Date

class AbleConfiguratorActivity : AppCompatActivity() {

    /**
     * Tracks only the most recent progress dialog; showWaitDialog closes any previous one before
     * it creates a new one.
     */
    private var waitDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_able_configurator)

        val pairInfoView = findViewById<View>(R.id.ll_pair_info)
        // Read once before the search starts, and later passed to every PairDoneFragment as its
        // message argument.
        val ssid = NetworkUtils.getSSID(this)

        // Stays visible until the success or error callback closes it.
        showWaitDialog(getString(R.string.searching_device))

        MatrixLocal.localDeviceManager().findDevice(object : MatrixCallback<List<LocalDevice>> {
            override fun success(list: List<LocalDevice>?) {
                android.os.Handler(Looper.getMainLooper()).post {
                    pairInfoView.visibility = View.VISIBLE
                    closeWaitDialog()
                }

                // A null list skips the loop, and an empty list also creates no device, so only
                // the pair-info view appears.
                list?.forEach {
                    Log.i("AbleConfigurator", "findDevice LocalDevice:\nphysicalDeviceId=" + it.physicalDeviceId)

                    val device = UserDevice()
                    device.title = DeviceUtils.getDeviceModelByType(DeviceType.SOUSVIDE_GSV150)
                    // The MAC is stored lower-cased, matching the id text that is used to build
                    // the token below.
                    device.mac = it.physicalDeviceId.toLowerCase()
                    device.deviceVendor = "Gourmia"

                    device.deviceType = DeviceType.SOUSVIDE_GSV150
                    // Token is the lower-cased physical id, left-padded with zeros
                    val token = "00000000000000000000${it.physicalDeviceId.toLowerCase()}"
                    // The padded text is parsed into the byte token that is stored on the device
                    // and reused below for the analytics DeviceToken.
                    device.token = ByteUtils.parseMacBytes(token)
                    device.lastModified = Date()
                    device.isDeleted = false

                    val dbHelper = DatabaseHelper.getInstance(this@AbleConfiguratorActivity)
                    // The device is saved locally first, so the sync that follows can see the new
                    // record.
                    dbHelper.addUserDevice(device)
                    DeviceManager.getInstance(this@AbleConfiguratorActivity).syncDevices()

                    AnalyticsApi.track(device, DeviceToken(device.token), AnalyticsApi.DeviceEvent.Paired, HashMap<String, Any>())

                    // One dialog is shown for each device in the list, on the main thread; added
                    // allowing state loss, so a search that ends while the screen is stopped still
                    // shows it when the user comes back.
                    android.os.Handler(Looper.getMainLooper()).post {
                        supportFragmentManager.beginTransaction()
                            .add(PairDoneFragment.newInstance(ssid), "PairDoneFragment")
                            .commitAllowingStateLoss()
                    }
                }
            }

            override fun error(error: MatrixError?) {
                Log.e("AbleConfigurator", "error" +error?.message)
                android.os.Handler(Looper.getMainLooper()).post {
                    pairInfoView.visibility = View.VISIBLE
                    closeWaitDialog()
                }
            }
        })

        val btnNext = findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener {
            SetAbleWifiDialogFragment.newInstance().show(supportFragmentManager, "SetAbleWifiDialogFragment")
        }
    }

    private fun showWaitDialog(strMessage: String) {
        closeWaitDialog()
        waitDialog = ProgressDialog(this)
        waitDialog?.setTitle(strMessage)
        waitDialog?.show()
    }

    /**
     * A missing dialog is skipped. Any exception from dismiss is caught and printed, so a call
     * after the window is gone does not crash the activity.
     */
    fun closeWaitDialog() {
        try {
            waitDialog?.dismiss()
        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }
    }
}
