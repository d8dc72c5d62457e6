/*
 * Shows four checkboxes that mirror the four button states of a fridge-button device, and passes
 * user toggles to the host activity. newInstance stores the device and four integer states as
 * arguments. onCreateView reads the device back, and onViewCreated wires the checkboxes, then
 * replays the stored states through buttonsSync. Each user toggle becomes a sendLedInfo call with
 * button index 1 to 4 and value 1 or 0. While the view exists, the host gets this layout's toolbar
 * and the activity's own action bar stays hidden.
 */
package com.gardaria.gourmia.ui.main.devices.fridge

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.ui.main.devices.model.FridgeButtonDeviceState
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice

class FridgeButtonFragment : Fragment() {

    /**
     * Read from the USER_DEVICE_EXTRA argument in onCreateView and passed unchanged with every
     * sendLedInfo call.
     */
    var discoveredDevice: DiscoveredDevice? = null

    /**
     * Set in onAttach from the host and cleared in onDetach, so calls made through it are skipped
     * while the fragment is detached.
     */
    var mListener: OnFragmentInteractionListener? = null

    /**
     * Numbered 1 to 4 to match the pos argument of buttonsSync and the index sent in sendLedInfo.
     */
    var cb1: AppCompatCheckBox? = null
    var cb2: AppCompatCheckBox? = null
    var cb3: AppCompatCheckBox? = null
    var cb4: AppCompatCheckBox? = null

    var TAG: String = FridgeButtonFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Requires arguments to be set, as newInstance does; without them the non-null assertion
        // throws.
        discoveredDevice = arguments!!.getParcelable<DiscoveredDevice>("USER_DEVICE_EXTRA")

        return inflater.inflate(R.layout.fragment_fridge_button, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = "Fridge Button"

        cb1 = view.findViewById(R.id.cb_enabled_1)
        cb1?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView:CompoundButton, isChecked:Boolean) {
                // The isPressed check holds only while the user touches the box, so the
                // programmatic isChecked updates from buttonsSync are not sent back to the device.
                if(buttonView.isPressed){
                    // Maps checked to 1 and unchecked to 0; for example, unticking the first box
                    // sends index 1 with value 0.
                    mListener?.sendLedInfo(discoveredDevice, 1, if(isChecked) 1 else 0)
                }
            }
        })

        cb2 = view.findViewById(R.id.cb_enabled_2)
        cb2?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView:CompoundButton, isChecked:Boolean) {
                if(buttonView.isPressed){
                    mListener?.sendLedInfo(discoveredDevice, 2, if(isChecked) 1 else 0)
                }
            }
        })

        cb3 = view.findViewById(R.id.cb_enabled_3)
        cb3?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView:CompoundButton, isChecked:Boolean) {
                if(buttonView.isPressed){
                    mListener?.sendLedInfo(discoveredDevice, 3, if(isChecked) 1 else 0)
                }
            }
        })

        cb4 = view.findViewById(R.id.cb_enabled_4)
        cb4?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView:CompoundButton, isChecked:Boolean) {
                if(buttonView.isPressed){
                    mListener?.sendLedInfo(discoveredDevice, 4, if(isChecked) 1 else 0)
                }
            }
        })

        // Hides the activity's action bar so the toolbar from this layout, handed to the listener
        // next, takes its place; onDestroyView reverses both steps.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.hide()
        mListener?.setToolbar(toolbar)

        // A missing key reads as 0, which buttonsSync shows as unchecked.
        val button1 = arguments!!.getInt("button1")
        val button2 = arguments!!.getInt("button2")
        val button3 = arguments!!.getInt("button3")
        val button4 = arguments!!.getInt("button4")

        buttonsSync(1, button1)
        buttonsSync(2, button2)
        buttonsSync(3, button3)
        buttonsSync(4, button4)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mListener?.setToolbar(null)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.show()
    }

    /**
     * Both onAttach overloads run the same check and assignment, failing fast with a
     * RuntimeException when the host does not implement the listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Only a value of exactly 1 checks a box; any other value, such as 0 or 2, unchecks it, and a
     * pos outside 1 to 4 changes nothing. The update is posted to the main looper, so it may be
     * called from any thread and runs after the current main-thread work.
     */
    fun buttonsSync(pos: Int, value: Int){
        Log.i(TAG, "Button synced")

        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable{
            override fun run() {
                when(pos){
                    1-> {cb1?.isChecked = value == 1}
                    2-> cb2?.isChecked = value == 1
                    3-> cb3?.isChecked = value == 1
                    4-> cb4?.isChecked = value == 1
                    else -> {}
                }
            }
        })
    }

    companion object {
        /**
         * Stores the device and its four button states under the keys that onCreateView and
         * onViewCreated read back.
         */
        fun newInstance(userDevice: DiscoveredDevice, deviceState: FridgeButtonDeviceState): FridgeButtonFragment {
            val fragment = FridgeButtonFragment()

            val args = Bundle()
            args.putParcelable("USER_DEVICE_EXTRA", userDevice)
            args.putInt("button1", deviceState.button1)
            args.putInt("button2", deviceState.button2)
            args.putInt("button3", deviceState.button3)
            args.putInt("button4", deviceState.button4)
            fragment.arguments = args

            return fragment
        }
    }
}
