/*
 * Full-screen dialog that shows a device's share link as a QR code. Another phone scans it from
 * the "Add device" screen (ConfiguratorActivity), which reads the authority "device-share", the
 * path /<vendor>/<type>/<mac> and the query parameter token (hex).
 */
package com.gardaria.gourmia.ui.configurator.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardaria.gourmia.R
import com.gardaria.gourmia.model.UserDevice
import com.gardaria.syncleolib.utils.ByteUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeEncoder

class ShareDeviceFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = arguments!!.getString(TITLE)
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { dismiss() }

        val link = arguments!!.getString(LINK)
        val size = resources.displayMetrics.widthPixels * 3 / 4
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size)
        view.findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(BarcodeEncoder().createBitmap(matrix))
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val LINK = "LINK"

        fun newInstance(userDevice: UserDevice): ShareDeviceFragment {
            val fragment = ShareDeviceFragment()
            val args = Bundle()
            // The link is built here, from the device's vendor, type, mac and token.
            args.putString(TITLE, userDevice.title)
            args.putString(LINK, "gourmia://device-share/${userDevice.deviceVendor ?: "gourmia"}/" +
                    "${userDevice.deviceType}/${userDevice.mac}?token=${ByteUtils.bytesToHex(userDevice.token)}")
            fragment.arguments = args
            return fragment
        }
    }
}
