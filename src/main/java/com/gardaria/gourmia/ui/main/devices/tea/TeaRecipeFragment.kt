/*
 * Shows a tea-brewing screen and starts a brew on a discovered device through the host's listener.
 * onCreateView picks the layout from the recipe id and the device type, and onViewCreated wires
 * the toolbar, the time picker, the temperature bar and the radio groups. These controls write the
 * shared fields mSelectedTime (seconds), mSelectedTemperature (degrees C) and mStrength. The brew
 * menu action reads those fields. The arguments bundle must be set through newInstance before the
 * view is created, and a host implementing OnFragmentInteractionListener must be attached.
 */
package com.gardaria.gourmia.ui.main.devices.tea

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.widgets.CustomTimePickerDialog
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice
import com.gardaria.syncleolib.utils.ByteUtils

/**
 * The values chosen in the UI live in fields here, so the brew action always sends whatever the
 * controls last set.
 */
class TeaRecipeFragment : Fragment() {
    private val mAnalyticsApiClient = AnalyticsApi
    private var mSelectedTemperature: Int = 0
    private var mSelectedTime: Int = 0
    private var mStrength: Int = 0
    private var mTemperatureBar: SeekBar? = null
    private var mTemperatureValue: TextView? = null
    private var mBrewingTimeView: TextView? = null
    private var mListener: OnFragmentInteractionListener? = null
    private var mRecipeId: Int = 0
    var discoveredDevice: DiscoveredDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The non-null assertions throw if the fragment was built without newInstance, because
        // arguments would then be null.
        mRecipeId = arguments!!.getInt(RECIPE_ID, 0)
        discoveredDevice = arguments!!.getParcelable<DiscoveredDevice>("USER_DEVICE_EXTRA")
        // A recipe id of 0 selects one of the manual layouts, and any other id selects the recipe
        // layout. A null device, such as one from the category overload of newInstance, takes the
        // first manual layout.
        return if (mRecipeId == 0) {
            // device type 23 has its own manual layout
            if (discoveredDevice == null || discoveredDevice!!.deviceType.toInt() != DeviceType.TEAMAKER8400) {
                inflater.inflate(R.layout.fragment_tea_manual, container, false)
            } else
                inflater.inflate(R.layout.fragment_tea_8400_manual, container, false)
        } else {
            inflater.inflate(R.layout.fragment_tea_recipe, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById(R.id.toolbar) as Toolbar
        toolbar.inflateMenu(R.menu.menu_tea_brew)
        // Only the brew action is handled here, and every other item falls back to
        // super.onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_brew) {
                val program = HashMap<String, Any>()
                // Devices without type 23 receive only the strength index, while type 23 receives
                // time in seconds and temperature in degrees C. The program map records the same
                // choice by its lowercased strength label or by its time and temperature.
                if (discoveredDevice == null || discoveredDevice!!.deviceType.toInt() != DeviceType.TEAMAKER8400) {
                    program["program"] = when (mStrength) {
                        0 -> getString(R.string.light).toLowerCase()
                        1 -> getString(R.string.medium).toLowerCase()
                        2 -> getString(R.string.strong).toLowerCase()
                        else -> ""
                    }
                    mListener?.sendStartTeaFromManual(discoveredDevice, mStrength)
                } else {
                    program["time"] = mSelectedTime
                    program["temperature"] = mSelectedTemperature
                    mListener?.sendStartTeaFromManual(discoveredDevice, mSelectedTime, mSelectedTemperature)
                }
                val analyticsEvent = HashMap<String, Any?>()
                analyticsEvent["date"] = System.currentTimeMillis() / 1000
                analyticsEvent["event"] = "deviceStart"
                analyticsEvent["vendor"] = "gourmia"
                if (discoveredDevice != null) {
                    analyticsEvent["token"] = ByteUtils.bytesToHex(discoveredDevice!!.getToken())
                    // The transport is "demo" for a virtual device, otherwise "mqtt" when online,
                    // otherwise "udp".
                    analyticsEvent["transport"] = if (discoveredDevice!!.isVirtual) "demo" else if (discoveredDevice!!.isOnline) "mqtt" else "udp"
                    analyticsEvent["type"] = discoveredDevice!!.deviceType
                }
                analyticsEvent["program"] = program

                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener super.onOptionsItemSelected(item)
        }

        if (mListener != null) mListener!!.setToolbar(toolbar)

        val databaseHelper =  DatabaseHelper.getInstance(activity as Context)
        // The stored device is looked up by the MAC address of the discovered device, and the
        // screen event adds vendor, type and token only when that lookup finds a device.
        val userDevice = databaseHelper.getUserDevice(discoveredDevice?.mac)
        val eventParams = HashMap<String, Any?>()
        eventParams["section"] = "tea"

        if (userDevice != null) {
            eventParams["vendor"] = userDevice.deviceVendor
            eventParams["type"] = userDevice.deviceType
            eventParams["token"] = ByteUtils.bytesToHex(userDevice.token)
        }
        mAnalyticsApiClient.track(AnalyticsApi.ScreenType.Manual, eventParams)

        // The temperature label is looked up before the seek bar gets its listener and initial
        // progress, so the label is already present when the first update arrives.
        mTemperatureValue = view.findViewById(R.id.tv_temperature_value)
        view.findViewById<View>(R.id.action_time)?.setOnClickListener {
                val timePicker = CustomTimePickerDialog(
                        activity as Context,
                        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                            if (mBrewingTimeView != null)
                                mBrewingTimeView!!.text = getString(R.string.time_format, hourOfDay, minute)
                            // The picker's two fields are converted to seconds. For example, 0 and
                            // 3 give (0*60+3)*60 = 180.
                            mSelectedTime = (hourOfDay * 60 + minute) * 60
                        }, mSelectedTime / 3600, (mSelectedTime % 3600) / 60, true)
                timePicker.show()
            }
        mBrewingTimeView = view.findViewById(R.id.tv_cooking_time)
        mTemperatureBar = view.findViewById(R.id.sb_temperature)
        if (mTemperatureBar != null) {
            // A maximum of 8 gives nine steps, which map to 60–100 °C in 5-degree increments.
            mTemperatureBar!!.max = 8
            mTemperatureBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // For example, progress 4 gives 4*5+60 = 80 and progress 8 gives 100.
                    mSelectedTemperature = progress * 5 + 60
                    if (mTemperatureValue != null)
                        mTemperatureValue!!.text = getString(R.string.temperature_template, mSelectedTemperature, "C")
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
            // Changing from the default 0 to 4 fires the listener, so mSelectedTemperature becomes
            // 80 and the label is filled.
            mTemperatureBar!!.progress = 4
        }
        val radioGroup = view.findViewById(R.id.rg_brew) as RadioGroup?
        if (radioGroup != null) {
            radioGroup
                    .setOnCheckedChangeListener { group, _ ->
                        val radioButton = group.findViewById<RadioButton>(group.checkedRadioButtonId)
                        // Strength is the checked button's position among the group's children,
                        // and the brew action reads 0, 1 and 2 as light, medium and strong.
                        mStrength = group.indexOfChild(radioButton)
                    }
        }
        val radioGroupBrew = view.findViewById(R.id.rg_brew_mode) as RadioGroup?
        if (radioGroupBrew != null) {
            // Each brew mode sets a preset time in seconds and a temperature step, and the label
            // is formatted as hours and minutes derived from the seconds.
            radioGroupBrew.setOnCheckedChangeListener { group, _ ->
                when (group.checkedRadioButtonId) {
                    R.id.rb_brew_mode_black -> {
                        // 180 seconds shows as 0 hours and 3 minutes, and step 7 is 95 °C.
                        mSelectedTime = 180
                        if (mTemperatureBar != null) {
                            mTemperatureBar!!.progress = 7
                        }
                        if (mBrewingTimeView != null) {
                            mBrewingTimeView!!.text = getString(R.string.time_format, mSelectedTime / 3600, (mSelectedTime % 3600) / 60)
                        }
                    }
                    R.id.rb_brew_mode_green -> {
                        mSelectedTime = 180
                        if (mTemperatureBar != null) {
                            // Step 4 is 80 °C.
                            mTemperatureBar!!.progress = 4
                        }
                        if (mBrewingTimeView != null) {
                            mBrewingTimeView!!.text = getString(R.string.time_format, mSelectedTime / 3600, (mSelectedTime % 3600) / 60)
                        }
                    }
                    R.id.rb_brew_mode_herbal -> {
                        // 360 seconds shows as 0 hours and 6 minutes, and step 8 is 100 °C.
                        mSelectedTime = 360
                        if (mTemperatureBar != null) {
                            mTemperatureBar!!.progress = 8
                        }
                        if (mBrewingTimeView != null) {
                            mBrewingTimeView!!.text = getString(R.string.time_format, mSelectedTime / 3600, (mSelectedTime % 3600) / 60)
                        }
                    }
                    R.id.rb_brew_mode_oolong -> {
                        mSelectedTime = 180
                        if (mTemperatureBar != null) {
                            // Step 6 is 90 °C.
                            mTemperatureBar!!.progress = 6
                        }
                        if (mBrewingTimeView != null) {
                            mBrewingTimeView!!.text = getString(R.string.time_format, mSelectedTime / 3600, (mSelectedTime % 3600) / 60)
                        }
                    }
                    R.id.rb_brew_mode_white -> {
                        mSelectedTime = 180
                        if (mTemperatureBar != null) {
                            // Step 5 is 85 °C.
                            mTemperatureBar!!.progress = 5
                        }
                        if (mBrewingTimeView != null) {
                            mBrewingTimeView!!.text = getString(R.string.time_format, mSelectedTime / 3600, (mSelectedTime % 3600) / 60)
                        }
                    }
                }
            }
        }
        // This runs after the listener is registered, so checking herbal immediately applies its
        // preset of 360 seconds and 100 °C over the earlier default of 80 °C.
        radioGroupBrew?.findViewById<RadioButton>(R.id.rb_brew_mode_herbal)?.isChecked = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, or attaching throws. Brew commands and the toolbar
        // hand-off both go through it.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * The Activity overload applies the same check for callers that attach through an Activity.
     */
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
        // The listener is cleared on detach so later UI callbacks skip the host through the safe
        // calls.
        mListener = null
    }

    companion object {
        private val RECIPE_CATEGORY = ".RECIPE_CATEGORY"
        private val RECIPE_ID = ".RECIPE_ID"
        /**
         * This overload stores no device, so the fragment treats the device as null and uses the
         * non-type-23 path.
         */
        fun newInstance(recipeId: Int, recipeCategory: Int): TeaRecipeFragment {
            val fragment = TeaRecipeFragment()
            val args = Bundle()
            args.putInt(RECIPE_ID, recipeId)
            args.putInt(RECIPE_CATEGORY, recipeCategory)
            fragment.arguments = args
            return fragment
        }

        /**
         * This overload stores the device under the same key that onCreateView reads, so the
         * layout and brew command follow that device's type.
         */
        fun newInstance(recipeId: Int, userDevice: DiscoveredDevice): TeaRecipeFragment {
            val fragment = TeaRecipeFragment()
            val args = Bundle()
            args.putInt(RECIPE_ID, recipeId)
            args.putParcelable("USER_DEVICE_EXTRA", userDevice)
            fragment.arguments = args
            return fragment
        }
    }
}
