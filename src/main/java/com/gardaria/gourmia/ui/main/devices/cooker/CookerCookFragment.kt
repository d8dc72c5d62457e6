/*
 * Shows the live progress of a cooking session on one connected cooker. The device arrives through
 * the arguments bundle, and state updates arrive on the main thread through EventBus. Each update
 * is passed to setters that refresh the alarm banner, program name, temperatures, countdown and
 * recipe link. The fragment registers with the bus in onStart and at once asks the host for the
 * current state, then unregisters in onStop, so it gets updates only while started. Display text
 * is built in updateCookParams from the shared fields modeName, temperatureValue and
 * temperatureCurrentValue, which the setters write before calling it.
 */
package com.gardaria.gourmia.ui.main.devices.cooker

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.ApplicationSettings
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.api.commands.gpc800.CmdAlarm
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.ui.main.devices.model.CookerDeviceState
import com.gardaria.gourmia.ui.main.devices.model.TempUnit
import com.gardaria.gourmia.ui.recipes.RecipesTabFragment
import com.gardaria.gourmia.widgets.WebImageView
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice
import com.gardaria.syncleolib.utils.ByteUtils

import java.io.IOException
import java.util.ArrayList
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Every device-specific choice (image, alarm command, program names, temperature format, waiting
 * text) is made by comparing discoveredDevice.deviceType with DeviceType constants, so supporting
 * another device type means adding a branch in each of these places.
 */
class CookerCookFragment : Fragment() {
    var TAG: String = CookerCookFragment::class.java.simpleName
    /**
     * Read from the arguments in onCreateView; state events are accepted only when their device
     * equals this value, and it is the target of every command sent from this screen.
     */
    var discoveredDevice: DiscoveredDevice? = null
    private var recipeImage: WebImageView? = null
    private var confirmLayout: View? = null
    private var confirmText: TextView? = null
    private var confirmButton: Button? = null
    private var temperatureCurrentView: TextView? = null
    private var timeView: TextView? = null
    private var deviceImage: ImageView? = null
    /**
     * Target temperature from the latest state; updateCookParams treats zero as unknown and then
     * leaves out the temperature part of the text.
     */
    private var temperatureValue: Float = 0.toFloat()
    /**
     * Measured temperature, which is drawn only for DeviceType.SOUSVIDE_GSV150, the one type whose
     * current-temperature view is made visible.
     */
    private var temperatureCurrentValue: Float = 0.toFloat()
    /**
     * Stays at its last value when setMode gets a code or device type it has no entry for, so an
     * unknown code keeps the previous name on screen.
     */
    private var modeName: String = ""
    private var programView: TextView? = null
    /**
     * Only one timer is kept; startCountDown cancels the previous one before storing the new one,
     * so two timers never write the time view at once.
     */
    private var mCountDownTimer: CountDownTimer? = null
    private var mHandler: Handler? = null

    /**
     * Filled in from the recipe request's callback; until it is set, the camera menu item does
     * nothing.
     */
    private var mRecipeJson: String? = null

    private var mConfirmationDialog: AlertDialog? = null
    /**
     * Set in onAttach and cleared in onDetach; the null checks in updateCookParams and the timer
     * callbacks use it to tell whether the fragment is still attached before calling getString.
     */
    private var mListener: OnFragmentInteractionListener? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceState(state: CookerDeviceState) {
        if (state.device == discoveredDevice) {
            setAlarm(state.alarm)
            setMode(state.mode)
            setTemperature(state.temperature)
            setTemperatureCurrent(state.temperatureCurrent)
            setTime(state)
            setRecipe(state)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Handler bound to the main thread's looper, created once per fragment instance.
        mHandler = Handler(Looper.getMainLooper())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The device must have been supplied through newInstance; without arguments the view
        // cannot be built and a NullPointerException is thrown.
        if (arguments == null) {
            throw NullPointerException()
        }
        discoveredDevice = arguments!!.getParcelable<DiscoveredDevice>(ARG_USER_DEVICE)
        return inflater.inflate(R.layout.fragment_cooker_cook, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looks up the saved device by the discovered device's mac; if it is not in the database
        // the screen closes itself through a back press and sets nothing else up.
        val userDevice = DatabaseHelper.getInstance(activity)
                .getUserDevice(if (discoveredDevice != null) discoveredDevice!!.mac else null)
        if (userDevice == null) {
            if (activity == null) {
                throw NullPointerException()
            }
            activity!!.onBackPressed()
            return
        }

        // Analytics for the progress screen: vendor, type and the token as hex, with recipe always
        // sent as 0 from here.
        val params = HashMap<String, Any?>()
        params.put("section", "cooker")
        params.put("vendor", userDevice.deviceVendor)
        params.put("type", userDevice.deviceType)
        params.put("token", ByteUtils.bytesToHex(userDevice.token))
        params.put("recipe", 0)
        AnalyticsApi.track(AnalyticsApi.ScreenType.Progress, params)

        // Add custom toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The title comes from a second lookup keyed by the hex form of macAddress, made only when
        // that address is present; otherwise the toolbar keeps its default title.
        if (discoveredDevice != null && discoveredDevice!!.macAddress != null) {
            val macAddress = discoveredDevice!!.macAddress!!.asHex()
            val device = DatabaseHelper.getInstance(activity).getUserDevice(macAddress)
            toolbar.title = device.title
        }
        toolbar.inflateMenu(R.menu.menu_cooking_progress)
        val item = toolbar.menu.findItem(R.id.action_camera)
        // The camera action is offered only for DeviceType.AIR_FRY_GTA_2800.
        item.isVisible = userDevice.deviceType == DeviceType.AIR_FRY_GTA_2800
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_camera -> {
                    // Opens the recipe web view only once the recipe JSON has loaded; the click is
                    // reported as handled either way.
                    mRecipeJson?.let { RecipesWebViewActivity.start(activity, it) }
                    true
                }
                else -> false
            }
        }

        // The activity's own action bar is hidden while this toolbar is in use and shown again in
        // onDestroyView; the cast fails if the host is not an AppCompatActivity.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.hide()

        if (mListener != null) {
            mListener!!.setToolbar(toolbar)
        }

        deviceImage = view.findViewById(R.id.iv_device)
        if (deviceImage != null) {
            deviceImage!!.visibility = View.VISIBLE
            // type is null when no device was given; a type with no branch below leaves whatever
            // image the layout sets.
            val type = if (discoveredDevice != null) discoveredDevice!!.deviceType.toInt() else null
            if (type != null && type == DeviceType.PRESSURE_COOKER_GPC800) {
                deviceImage!!.setImageResource(R.drawable.gpc800)
            } else if (type != null && type == DeviceType.SOUSVIDE_GMC650) {
                deviceImage!!.setImageResource(R.drawable.gmc650)
            } else if (type != null && type == DeviceType.MULTICOOKER_GMC522) {
                deviceImage!!.setImageResource(R.drawable.gmc522)
            } else if (type != null && type == DeviceType.MULTICOOKER_GMCW840) {
                deviceImage!!.setImageResource(R.drawable.gmcw840)
            } else if (type != null && type == DeviceType.AIR_FRY_GTA_2800) {
                deviceImage!!.setImageResource(R.drawable.gta2800)
            } else if (type != null && type == DeviceType.SOUSVIDE_GSV150) {
                deviceImage!!.setImageResource(R.drawable.gsv150)
            } else if (type != null && type == DeviceType.SOUSVIDE_GSV165) {
                deviceImage!!.setImageResource(R.drawable.gsv165)
            } else if (type != null && type == DeviceType.SOUSVIDE_GSV170) {
                deviceImage!!.setImageResource(R.drawable.gsv170)
            }
        }
        recipeImage = view.findViewById(R.id.iv_recipe_image)
        if (recipeImage != null) {
            // The recipe image starts hidden, and setRecipe hides it again on every state update.
            recipeImage!!.visibility = View.GONE
        }
        timeView = view.findViewById(R.id.tv_time)
        confirmLayout = view.findViewById(R.id.ll_confirm)
        confirmText = view.findViewById(R.id.tv_confirm_text)
        confirmButton = view.findViewById(R.id.btn_confirm)
        if (confirmButton != null) {
            // Acknowledging the alarm sends CmdAlarm(false) from the command package that matches
            // the device: GPC800, GSV150, GSV165 and GSV170 each have their own, while GMC650,
            // GMCW840 and GMC522 share the gmc650 command. Any other type, including
            // AIR_FRY_GTA_2800, sends nothing.
            confirmButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.PRESSURE_COOKER_GPC800) {
                        val cmdAlarm = CmdAlarm(false)
                        if (mListener != null) {
                            mListener!!.sendCommand(discoveredDevice, cmdAlarm)
                        }
                    } else if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV150) {
                        val cmdAlarm = com.gardaria.gourmia.api.commands.gsv150.CmdAlarm(false)
                        if (mListener != null) {
                            mListener!!.sendCommand(discoveredDevice, cmdAlarm)
                        }
                    } else if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV165) {
                        val cmdAlarm = com.gardaria.gourmia.api.commands.gsv165.CmdAlarm(false)
                        if (mListener != null) {
                            mListener!!.sendCommand(discoveredDevice, cmdAlarm)
                        }
                    } else if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV170) {
                        val cmdAlarm = com.gardaria.gourmia.api.commands.gsv170.CmdAlarm(false)
                        if (mListener != null) {
                            mListener!!.sendCommand(discoveredDevice, cmdAlarm)
                        }
                    } else if (discoveredDevice != null &&
                            (discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GMC650 || discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMCW840 ||
                                    discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMC522)) {
                        val cmdAlarm = com.gardaria.gourmia.api.commands.gmc650.CmdAlarm(false)
                        if (mListener != null) {
                            mListener!!.sendCommand(discoveredDevice, cmdAlarm)
                        }
                    }
                }
            })
        }
        programView = view.findViewById(R.id.tv_cook_params)
        temperatureCurrentView = view.findViewById(R.id.tv_temperature_current)
        // Visibility here matches updateCookParams, which writes the current-temperature view only
        // in the GSV150 branch.
        if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV150) {
            if (temperatureCurrentView != null) {
                temperatureCurrentView!!.visibility = View.VISIBLE
            }
        } else {
            if (temperatureCurrentView != null) {
                temperatureCurrentView!!.visibility = View.GONE
            }
        }

        // First draw before any state arrives: modeName is empty and the temperatures are zero, so
        // devices that show only the mode get blank text.
        updateCookParams()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // the countdown writes into this view; onStart asks for the state again, which restarts it
        mCountDownTimer?.cancel()
        // Resetting these means a view that is created again starts without the previous program
        // or target temperature until the next state event.
        temperatureValue = 0f
        modeName = ""

        if (mListener != null) {
            // Hands the toolbar back to the host and restores the action bar hidden in
            // onViewCreated.
            mListener!!.setToolbar(null)
        }
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.show()
    }

    override fun onStart() {
        super.onStart()
        // Registering comes before the state request, so a reply delivered as a CookerDeviceState
        // event reaches onDeviceState.
        EventBus.getDefault().register(this)
        if (mListener != null) {
            mListener!!.getCookerState(discoveredDevice)
        }
    }

    override fun onStop() {
        super.onStop()
        // Events sent while stopped are missed; onStart asks for fresh state when the fragment
        // comes back.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Both onAttach overloads run the same check and store the same listener, so whether one or
     * both are called, the result is the same; a host without the interface fails fast with a
     * RuntimeException.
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

    /**
     * From here the null listener makes updateCookParams and any running timer skip their updates.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Only the value 1 shows the confirmation strip; every other value hides it. Its text depends
     * on the device: pressure for GPC800, temperature for the sous-vide and multicooker types, and
     * unchanged for AIR_FRY_GTA_2800.
     */
    private fun setAlarm(alarm: Int) {
        if (alarm == 1) {
            if (confirmLayout != null) {
                confirmLayout!!.visibility = View.VISIBLE
            }
        } else {
            if (confirmLayout != null) {
                confirmLayout!!.visibility = View.GONE
            }
        }
        if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.PRESSURE_COOKER_GPC800) {
            if (confirmText != null) {
                confirmText!!.text = getString(R.string.pressure_is_reached)
            }
        } else if (discoveredDevice != null &&
                (discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GMC650 || discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMCW840 ||
                        discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMC522 || discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV150 ||
                        discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV165 || discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV170)) {
            if (confirmText != null) {
                confirmText!!.text = getString(R.string.temperature_is_reached)
            }
        }
    }

    /**
     * Mode codes mean different programs per device family, e.g. code 3 is meat on GPC800, roast
     * on GMC650, GMC522 or GMCW840, and chicken on AIR_FRY_GTA_2800. The GSV types have no table,
     * so their modeName stays empty.
     */
    private fun setMode(mode: Int) {
        if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.PRESSURE_COOKER_GPC800) {
            when (mode) {
                1 -> modeName = getString(R.string.program_rice)
                2 -> modeName = getString(R.string.program_soup)
                3 -> modeName = getString(R.string.program_meat)
                4 -> modeName = getString(R.string.program_beans)
                5 -> modeName = getString(R.string.program_steam)
                6 -> modeName = getString(R.string.program_saute)
                7 -> modeName = getString(R.string.program_poultry)
                8 -> modeName = getString(R.string.program_dessert)
                9 -> modeName = getString(R.string.program_porridge)
                10 -> modeName = getString(R.string.program_slow_cook)
                11 -> modeName = getString(R.string.program_keep_warm)
                12 -> modeName = getString(R.string.program_manual)
                else -> {
                }
            }
        } else if (discoveredDevice != null && (discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GMC650 ||
                discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMC522 || discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMCW840)) {
            when (mode) {
                1 -> modeName = getString(R.string.program_bake)
                2 -> modeName = getString(R.string.program_saute)
                3 -> modeName = getString(R.string.program_roast)
                4 -> modeName = getString(R.string.program_sous_vide)
                5 -> modeName = getString(R.string.program_yogurt)
                6 -> modeName = getString(R.string.program_manual)
                7 -> modeName = getString(R.string.program_slow_cook)
                8 -> modeName = getString(R.string.program_keep_warm)
                9 -> modeName = getString(R.string.program_rice)
                10 -> modeName = getString(R.string.program_stew)
                11 -> modeName = getString(R.string.program_steam)
                else -> {
                }
            }
        } else if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.AIR_FRY_GTA_2800) {
            when (mode) {
                1 -> modeName = getString(R.string.program_turbo)
                2 -> modeName = getString(R.string.program_chips)
                3 -> modeName = getString(R.string.program_chicken)
                4 -> modeName = getString(R.string.program_defrost)
                5 -> modeName = getString(R.string.program_steak)
                6 -> modeName = getString(R.string.program_pie)
                7 -> modeName = getString(R.string.program_pizza)
                8 -> modeName = getString(R.string.program_cake)
                9 -> modeName = getString(R.string.program_ferment)
                10 -> modeName = getString(R.string.program_bread)
                11 -> modeName = getString(R.string.program_cookies)
                12 -> modeName = getString(R.string.program_potato)
                13 -> modeName = getString(R.string.program_bean)
                14 -> modeName = getString(R.string.program_fish)
                15 -> modeName = getString(R.string.program_pudding)
                16 -> modeName = getString(R.string.program_puff)
                17 -> modeName = getString(R.string.program_chicken_wing)
                18 -> modeName = getString(R.string.program_skewer)
                19 -> modeName = getString(R.string.program_popcorn)
                20 -> modeName = getString(R.string.program_dried_fruit)
                else -> {
                }
            }
        }
        updateCookParams()
    }

    /**
     * Computes the remaining time from the device state: time_start_mqtt wins when it is nonzero,
     * else time_start is used, and diff is the milliseconds since then.
     */
    private fun setTime(state: CookerDeviceState) {
        val startTime: Long = if (state.time_start_mqtt != 0L) state.time_start_mqtt else state.time_start
        val diff = System.currentTimeMillis() - startTime
        // A time of -1 means the timed phase has not begun, so a waiting message is shown instead
        // of a countdown; GSV150 gets a trailing newline after it.
        if (state.time == -1) {
            if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.PRESSURE_COOKER_GPC800) {
                if (timeView != null) {
                    timeView!!.text = getString(R.string.reaching_pressure)
                }
            } else if (discoveredDevice != null &&
                    (discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GMC650 || discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMCW840 ||
                            discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMC522 || discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV150 ||
                            discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV165 || discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV170)) {
                if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV150) {
                    if (timeView != null) {
                        timeView!!.text = getString(R.string.reaching_temperature) + "\n"
                    }
                } else {
                    if (timeView != null) {
                        timeView!!.text = getString(R.string.reaching_temperature)
                    }
                }
            }
        } else {
            // remaining time minus what has already elapsed since the start
            startCountDown(state.time * 1000 - diff)
        }
    }

    /**
     * Stores the value and redraws the program text so the new target appears at once.
     */
    private fun setTemperature(temperature: Float) {
        temperatureValue = temperature
        updateCookParams()
    }

    /**
     * Stores the value and redraws; the value is only shown on GSV150 devices.
     */
    private fun setTemperatureCurrent(temperature: Float) {
        temperatureCurrentValue = temperature
        updateCookParams()
    }

    /**
     * Runs on every state event: it resets the images and, for a nonzero recipe id, rebinds the
     * program click and requests the recipe again.
     */
    private fun setRecipe(state: CookerDeviceState) {
        if (deviceImage != null) {
            deviceImage!!.visibility = View.VISIBLE
        }
        if (recipeImage != null) {
            recipeImage!!.visibility = View.GONE
        }
        val recipeId = state.recipe
        val step = state.step
        // A recipe id of 0 means no recipe, so nothing below runs and no request is made.
        if (recipeId != 0) {
            if (programView != null) {
                programView!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Opens the recipe tab at the same recipe and at the step the device
                        // reports; commitAllowingStateLoss lets the transaction go through even
                        // after the activity has saved its state.
                        val fragment = RecipesTabFragment.newInstance(recipeId, step)
                        if (activity == null) {
                            throw NullPointerException()
                        }
                        activity!!.supportFragmentManager.beginTransaction()
                                .replace(
                                        R.id.container,
                                        fragment,
                                        "CurrentFragment")
                                .commitAllowingStateLoss()
                    }
                })
            }
            val devices = ArrayList<Int>()
            // The request carries only this device's type, or 0 when no device is known.
            devices.add(if (discoveredDevice != null) discoveredDevice!!.deviceType.toInt() else 0)
            RecipesApiClient.loadRecipe(devices, recipeId, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    // Only an HTTP 200 body is parsed; a missing body returns early, and a
                    // JSONException from a missing "recipe" key is printed and leaves mRecipeJson
                    // as it was.
                    if (response.code() == 200) {
                        try {
                            val body = response.body()?.string() ?: return
                            val data = JSONObject(body)
                            val recipeObj = data.get("recipe") as JSONObject
                            // Only the inner recipe object is kept, as JSON text, for the web view
                            // opened from the camera action.
                            mRecipeJson = recipeObj.toString()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the program and temperature text from the shared fields according to the device type.
     * It returns when detached because getString needs an attached fragment.
     */
    private fun updateCookParams() {

        if (mListener == null) {
            return
        }
        // The unit shown follows the app setting; each branch knows which unit its raw value uses.
        val tempUnit = if (ApplicationSettings.getTemperatureInC()) TempUnit.CELSIUS else TempUnit.FAHRENHEIT
        if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.AIR_FRY_GTA_2800) {
            // toInt() is used for the zero test, so a target below 1 degree counts as unset and
            // only the mode name is shown.
            if (temperatureValue.toInt() != 0) {
                // In Celsius mode the raw value is shown as is; otherwise it goes through
                // convertChineseTemperature.
                val temperature = if (ApplicationSettings.getTemperatureInC())
                    temperatureValue.toInt() else
                    TempUnit.convertChineseTemperature(temperatureValue.toInt())
                if (programView != null) {
                    programView!!.text = modeName + " / " + temperature + " °" + tempUnit.symbol()
                }
            } else {
                if (programView != null) {
                    programView!!.text = modeName
                }
            }
        } else if (discoveredDevice != null &&
                (discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GMC650 || discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMCW840 ||
                        discoveredDevice!!.deviceType.toInt() == DeviceType.MULTICOOKER_GMC522)) {
            if (temperatureValue.toInt() != 0) {
                // Raw values from these multicookers are taken as Fahrenheit and converted to the
                // chosen unit, then cut to a whole number by toInt(), so 60.9 shows as 60.
                val temperature = TempUnit.convert(temperatureValue.toDouble(), TempUnit.FAHRENHEIT, tempUnit).toInt()
                if (programView != null) {
                    programView!!.text = modeName + " / " + temperature + " °" + tempUnit.symbol()
                }
            } else {
                if (programView != null) {
                    programView!!.text = modeName
                }
            }
        } else if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.PRESSURE_COOKER_GPC800) {
            // The pressure cooker never shows a temperature, only the program name.
            if (programView != null) {
                programView!!.text = modeName
            }
        } else if (discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV150) {
            // GSV150 reports Celsius. A zero target or current value leaves the matching view's
            // earlier text in place rather than clearing it.
            if (temperatureValue != 0f) {
                val temperature = TempUnit.convert(temperatureValue.toDouble(), TempUnit.CELSIUS, tempUnit).toFloat()
                if (programView != null) {
                    programView!!.text = getString(R.string.temperature_template, temperature.toInt(), tempUnit.symbol())
                }
            }
            if (temperatureCurrentValue != 0f) {
                val temperatureCurrent = TempUnit.convert(temperatureCurrentValue.toDouble(), TempUnit.CELSIUS, tempUnit).toFloat()
                if (temperatureCurrentView != null) {
                    temperatureCurrentView!!.text = getString(R.string.temperature_template, temperatureCurrent.toInt(), tempUnit.symbol())
                }
            }
        } else if (discoveredDevice != null &&
                (discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV165 || discoveredDevice!!.deviceType.toInt() == DeviceType.SOUSVIDE_GSV170)) {
            // GSV165 and GSV170 values are shown with the float template and no conversion; only
            // the unit symbol follows the setting.
            if (temperatureValue != 0f) {
                if (programView != null) {
                    programView!!.text = getString(R.string.temperature_template_float, temperatureValue, tempUnit.symbol())
                }
            }
        }
    }

    /**
     * Runs a countdown of time milliseconds with one-second ticks and draws the remaining time
     * into timeView.
     */
    private fun startCountDown(time: Long) {
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
        }
        mCountDownTimer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (mListener == null) {
                    return
                }
                // Integer division drops partial seconds, e.g. 509400 ms left shows as 509 s,
                // which is 08:29.
                val cookingTime = (millisUntilFinished / 1000).toInt()
                if (timeView != null) {
                    timeView!!.text = secToHMS(cookingTime)
                }
            }

            // Shows the done text once the countdown ends, unless the fragment has been detached
            // by then.
            override fun onFinish() {
                if (mListener == null) {
                    return
                }
                if (timeView != null) {
                    timeView!!.text = getString(R.string.done)
                }
            }
        }.start()
    }

    /**
     * Formats seconds as MM:SS, or HH:MM:SS when there is at least one hour. Example: 3725 gives h
     * = 1, leaving 125, so min = 2 and sec = 5, giving 01:02:05; 125 alone gives 02:05.
     */
    private fun secToHMS(time: Int): String {
        var time = time
        val h = time / 3600
        time %= 3600
        val min = time / 60
        time %= 60
        return if (h == 0) String.format(Locale.getDefault(), "%02d:%02d", min, time)
        else String.format(Locale.getDefault(), "%02d:%02d:%02d", h, min, time)
    }

    companion object {
        /**
         * Bundle key shared by newInstance, which writes it, and onCreateView, which reads it.
         */
        private const val ARG_USER_DEVICE = "USER_DEVICE_EXTRA"

        /**
         * Factory that packs the device into the arguments bundle so it is still there when the
         * system creates the fragment again.
         */
        fun newInstance(userDevice: DiscoveredDevice): CookerCookFragment {
            val fragment = CookerCookFragment()
            val args = Bundle()
            args.putParcelable(ARG_USER_DEVICE, userDevice)
            fragment.arguments = args
            return fragment
        }
    }
}
