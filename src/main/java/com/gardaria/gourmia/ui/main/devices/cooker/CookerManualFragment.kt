/*
 * Builds the manual-cooking screen for one discovered cooker. It picks a layout and a fixed list
 * of programs from the device's type, then lets the user choose a program, a temperature on a seek
 * bar and a duration, and sends a start-cook or cooling command through the hosting activity's
 * OnFragmentInteractionListener. Selecting a program in the spinner sets mProgram, writes the
 * program's default duration into mCurrentTime and resets the seek bar. The seek bar listener then
 * turns progress into temperatureValue, and the toolbar's cook action reads all three. EventBus
 * delivers device state between onStart and onStop, which keeps the cooling switch in step with
 * the device.
 */
package com.gardaria.gourmia.ui.main.devices.cooker

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.ApplicationSettings
import com.gardaria.gourmia.api.DeviceManager
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.api.commands.gmc650.CmdCool
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.main.MainActivity
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.ui.main.devices.adapters.ProgramAdapter
import com.gardaria.gourmia.ui.main.devices.model.CookerDeviceState
import com.gardaria.gourmia.ui.main.devices.model.Program
import com.gardaria.gourmia.ui.main.devices.model.Range
import com.gardaria.gourmia.ui.main.devices.model.TempUnit
import com.gardaria.gourmia.ui.main.devices.model.Temperature
import com.gardaria.gourmia.ui.main.devices.model.Timer
import com.gardaria.gourmia.ui.widgets.RangeTimePickerDialog
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice
import com.gardaria.syncleolib.utils.ByteUtils
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves the single device passed in its arguments. View fields stay null until onViewCreated
 * finds them, so callers reach them through safe calls. Most listeners, however, assert mProgram
 * non-null, so they assume a program has already been selected.
 */
class CookerManualFragment : Fragment() {
    /**
     * Log tag taken from the class's simple name.
     */
    val TAG = CookerManualFragment::class.java.simpleName
    
    /**
     * Set in onAttach and cleared in onDetach. Every use goes through a safe call, so commands are
     * silently dropped while the fragment is detached.
     */
    var mListener: OnFragmentInteractionListener? = null
    
    private var mHandler: Handler? = null
        
    /**
     * Holds the chosen cook duration in its HOUR_OF_DAY and MINUTE fields only. The cook action
     * turns those two fields into seconds with hmsToSeconds and ignores the date part.
     */
    internal var mCurrentTime: Calendar? = null
    /**
     * Assigned in onCreateView by casting the host activity. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mainActivity: MainActivity
    /**
     * Read from the fragment arguments in onCreateView. Its deviceType selects the layout, the
     * program list, the seek bar scaling and the form of the cook command.
     */
    var discoveredDevice: DiscoveredDevice? = null

    /**
     * Preset buttons in this group move the program spinner to fixed positions, see its listener
     * in onViewCreated.
     */
    private var mPresets: RadioGroup? = null
    private var mTimer: View? = null
    /**
     * Shows the duration as hours and minutes through R.string.time_format.
     */
    internal var mTimerValue: TextView? = null
    internal var mTemperatureUnit: RadioGroup? = null
    /**
     * Its progress is a step index, not a temperature: the displayed value is range.low plus
     * progress times step (scaled by ten in some Celsius branches).
     */
    internal var mTemperatureBar: SeekBar? = null
    internal var mTemperatureValue: TextView? = null
    internal var mProgramSpinner: AppCompatSpinner? = null
    /**
     * Last seek bar progress, kept so the unit listener can rebuild the displayed temperature
     * without reading the bar back.
     */
    private var mCurrentTemperature: Int = 0
    /**
     * Currently selected program. It stays null until the spinner reports a selection, or until
     * onViewCreated picks position 0 for the single-program sous-vide types.
     */
    internal var mProgram: Program? = null
    /**
     * Switch that mirrors the device's cooling flag and sends CmdCool when the user presses it.
     */
    private var mActionCooling: SwitchCompat? = null

    /**
     * Set in onActivityCreated; receives each firmware version map that MainActivity publishes.
     */
    internal var mDeviceManager: DeviceManager? = null

    /**
     * Runs on the main thread, and only while registered between onStart and onStop. A state with
     * cool equal to 1 checks the switch, and any other value clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceState(state: CookerDeviceState){
        Log.i(TAG, "onDeviceState: ${state.cool}")
        coolState = state.cool == 1
        // Setting isChecked here fires the switch listener, but that listener only sends CmdCool
        // when the button is pressed, so a device report is not echoed back to the device as a
        // command.
        mActionCooling?.isChecked = coolState
    }


    companion object {
        /**
         * The only way the fragment gets its device. The key "USER_DEVICE_EXTRA" must match the
         * one read in onCreateView, or that read yields null.
         */
        fun newInstance(userDevice: DiscoveredDevice): CookerManualFragment {
            val fragment = CookerManualFragment()
            val args = Bundle()
            args.putParcelable("USER_DEVICE_EXTRA", userDevice)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Runs before the view exists, so only non-view state is set up here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Starts the duration at 00:00 in the default time zone, so a cook started before any
        // program is chosen would send zero seconds.
        mCurrentTime = Calendar.getInstance()
        mCurrentTime?.timeZone = TimeZone.getDefault()
        mCurrentTime?.set(Calendar.HOUR_OF_DAY,0)
        mCurrentTime?.set(Calendar.MINUTE,0)
    }

    /**
     * Chooses the layout from the device type. The views looked up later in onViewCreated must
     * exist in whichever layout is chosen, or their fields stay null.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Throws ClassCastException if the host is not MainActivity.
        mainActivity = activity as MainActivity
        // The non-null assertion throws when the fragment was created without arguments, that is,
        // not through newInstance.
        discoveredDevice = arguments!!.getParcelable("USER_DEVICE_EXTRA")

        // A null device or an unknown type makes the when subject null or unmatched, so the
        // generic fragment_cooker_manual layout is used. MULTICOOKER_GMCW840 maps to
        // fragment_cooker420_manual.
        val layoutId: Int = when (discoveredDevice?.deviceType?.toInt()) {
            DeviceType.PRESSURE_COOKER_GPC800 -> {
                R.layout.fragment_cooker800_manual
            }
            DeviceType.SOUSVIDE_GMC650 -> {
                R.layout.fragment_cooker650_manual
            }
            DeviceType.MULTICOOKER_GMC522 -> {
                R.layout.fragment_cooker522_manual
            }
            DeviceType.MULTICOOKER_GMCW840 -> {
                R.layout.fragment_cooker420_manual
            }
            DeviceType.AIR_FRY_GTA_2800 -> {
                R.layout.fragment_cooker2800_manual
            }
            DeviceType.SOUSVIDE_GSV150 -> {
                R.layout.fragment_cooker150_manual
            }
            DeviceType.SOUSVIDE_GSV165 -> {
                R.layout.fragment_cooker165_manual
            }
            DeviceType.SOUSVIDE_GSV170 -> {
                R.layout.fragment_cooker170_manual
            }
            else -> R.layout.fragment_cooker_manual
        }

        return inflater.inflate(layoutId, container, false)
    }

    /**
     * Runs after onViewCreated in this Fragment lifecycle. It only wires firmware updates, so the
     * view setup does not depend on it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shared DeviceManager obtained with the application context, so it is not tied to this
        // activity instance.
        mDeviceManager = DeviceManager.getInstance(mainActivity.applicationContext)
            // Observing with viewLifecycleOwner removes the observer when the view is destroyed,
            // so a recreated view does not stack duplicate observers.
            mainActivity.lastFirmwareVersions.observe(
                viewLifecycleOwner,
                Observer<HashMap<Int, String>> {
                    Log.i("firmwareUpdater", "lastFirmwareVersions changed $it")
                    // The map is copied to the manager even when it is null, but it is only
                    // compared against installed firmware when present.
                    mDeviceManager?.lastFirmwareVersions = it
                    if(it != null) {
                        mainActivity.compareFirmwareVersions(it)
                    }
                })
    }

    /**
     * Wires every control on the screen. The user device must be stored in the database, the
     * toolbar must exist in the layout, and the program list is built before the spinner gets its
     * adapter, because the single-program branch at the end reads the spinner's first item.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i(TAG, "onViewCreated")

        // Created on the main thread, so it posts to the main looper.
        mHandler = Handler()

        val db = DatabaseHelper.getInstance(activity)
        // Looks the device up by MAC address. A discovered device that was never saved yields
        // null.
        val userDevice = db.getUserDevice(discoveredDevice?.mac)

        // Leaves the screen and returns before any listener is attached, so the spinner, seek bar
        // and switch stay unbound for a device that is not stored.
        if(userDevice == null) {
            activity!!.onBackPressed()
            return
        }

        // Analytics parameters for the manual screen; the token bytes are hex-encoded before
        // sending.
        val args = HashMap<String, Any>()
        args["section"] = "cooker"
        args["vendor"] = userDevice.deviceVendor
        args["type"] = userDevice.deviceType
        args["token"] = ByteUtils.bytesToHex(userDevice.token)
        AnalyticsApi.track(AnalyticsApi.ScreenType.Manual, args)

        // Declared non-null, so a layout without R.id.toolbar makes this assignment throw.
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.cooking_manual)
        toolbar.inflateMenu(R.menu.menu_cooking_manual)

        val camera = toolbar.menu.findItem(R.id.action_camera)
        // The camera action is shown only for the AIR_FRY_GTA_2800 type.
        camera.isVisible = (userDevice.deviceType == DeviceType.AIR_FRY_GTA_2800)

        // Returns true for consumed items. The cook action returns true even for types that send
        // nothing.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_camera -> {
                    val cdf =  CookerCameraDialog.getInstance(discoveredDevice)
                    // Uses the child fragment manager so the dialog belongs to this fragment.
                    cdf.show(childFragmentManager, "CookerCameraDialog")
                    true
                }
                // Duration is rebuilt from mCurrentTime: 1 h 30 min becomes hmsToSeconds(1, 30, 0)
                // = 5400 seconds. Every listed type except the GSV sous-vide group requires a
                // selected program, because mProgram!! throws otherwise.
                R.id.action_cook -> {
                    when (discoveredDevice?.deviceType?.toInt()) {
                        // This type sends the program id and a temperature of 0.0f, so the seek
                        // bar value is not part of its command.
                        DeviceType.PRESSURE_COOKER_GPC800 ->
                            mListener?.sendStartCookFromManual(discoveredDevice,
                                mProgram!!.id!!,
                                hmsToSeconds(mCurrentTime!!.get(Calendar.HOUR_OF_DAY), mCurrentTime!!.get(Calendar.MINUTE), 0),
                                0.0f
                            )
                        // These sous-vide types send program id 0 and the seek bar's
                        // temperatureValue.
                        DeviceType.SOUSVIDE_GSV150,
                        DeviceType.SOUSVIDE_GSV165,
                        DeviceType.SOUSVIDE_GSV170 ->
                            mListener?.sendStartCookFromManual(discoveredDevice,
                                0,
                                hmsToSeconds(mCurrentTime!!.get(Calendar.HOUR_OF_DAY), mCurrentTime!!.get(Calendar.MINUTE), 0),
                                temperatureValue
                            )
                        // These types send both the selected program's id and temperatureValue.
                        DeviceType.SOUSVIDE_GMC650,
                        DeviceType.MULTICOOKER_GMC522,
                        DeviceType.MULTICOOKER_GMCW840,
                        DeviceType.AIR_FRY_GTA_2800 ->
                            mListener?.sendStartCookFromManual(discoveredDevice,
                                mProgram!!.id!!,
                                hmsToSeconds(mCurrentTime!!.get(Calendar.HOUR_OF_DAY), mCurrentTime!!.get(Calendar.MINUTE), 0),
                                temperatureValue
                            )
                        else -> {
                        }
                    }

                    val args = HashMap<String, Any>()
                    args["program"] = HashMap<String, Any>()
                    true
                }
                else -> false
            }
        }

        // Swaps the activity's own action bar for this fragment's toolbar. onDestroyView shows the
        // action bar again and clears the toolbar, so the two must stay paired.
        val ab = (activity as AppCompatActivity).supportActionBar
        ab?.hide()
        mListener?.setToolbar(toolbar)
       
        // The order of add calls fixes the spinner positions. The preset buttons select positions
        // 0 to 3, which line up with vegetables, fish, meat and chicken only in the
        // SOUSVIDE_GSV150 list.
        val programList = ArrayList<Program>()


        when (discoveredDevice?.deviceType?.toInt()) {
            // Twelve Fahrenheit programs sharing a 122 to 464 range with step 18. For a program
            // whose default is 212, the seek bar gets max (464 - 122) / 18 = 19 and progress (212
            // - 122) / 18 = 5 in the spinner listener, although this type is not among those the
            // listener rescales.
            DeviceType.PRESSURE_COOKER_GPC800 -> {
                // Durations are given in seconds through hmsToSeconds: a 9 to 15 minute window is
                // 540 to 900 seconds, with a 720-second default.
                programList.add(Program( 1,
                    requireActivity().getString(R.string.program_rice),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        212f),
                    Timer(Range(
                        hmsToSeconds(0, 9, 0),
                        hmsToSeconds(0, 15, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 12, 0))))

                programList.add(Program( 2,
                    requireActivity().getString(R.string.program_soup),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f, 212f),
                    Timer(Range(
                        hmsToSeconds(0, 15, 0),
                        hmsToSeconds(0, 35, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 15, 0))))

                programList.add(Program( 3,
                    requireActivity().getString(R.string.program_meat),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        464f),
                    Timer(Range(
                        hmsToSeconds(0, 10, 0),
                        hmsToSeconds(0, 30, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 15, 0))))

                programList.add(Program( 4,
                    requireActivity().getString(R.string.program_beans),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        302f),
                    Timer(Range(
                        hmsToSeconds(0, 20, 0),
                        hmsToSeconds(0, 60, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 40, 0))))

                programList.add(Program( 5,
                    requireActivity().getString(R.string.program_steam),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        392f),
                    Timer(Range(
                        hmsToSeconds(0, 3, 0),
                        hmsToSeconds(0, 25, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 10, 0))))

                programList.add(Program(6,
                    requireActivity().getString(R.string.program_saute),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f, 392f),
                    Timer(Range(
                        hmsToSeconds(0, 3, 0),
                        hmsToSeconds(0, 8, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 5, 0))))

                programList.add(Program( 7,
                    requireActivity().getString(R.string.program_poultry),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        464f),
                    Timer(Range(
                        hmsToSeconds(0, 8, 0),
                        hmsToSeconds(0, 20, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 13, 0))))

                programList.add(Program( 8,
                    requireActivity().getString(R.string.program_dessert),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        356f),
                    Timer(Range(
                        hmsToSeconds(0, 5, 0),
                        hmsToSeconds(0, 33, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 18, 0))))

                programList.add(Program( 9,
                    requireActivity().getString(R.string.program_porridge),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        356f),
                    Timer(Range(
                        hmsToSeconds(0, 10, 0),
                        hmsToSeconds(0, 40, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 25, 0))))

                // Longest range in this list: hmsToSeconds(9, 30, 0) = 34200 seconds, with a
                // default of 6 hours, or 21600.
                programList.add(Program( 10,
                    requireActivity().getString(R.string.program_slow_cook),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f, 428f),
                    Timer(Range(
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(9, 30, 0)),
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(6, 0, 0))))

                // Low and high bounds are both 4 hours (14400 seconds), so this program has a
                // single fixed duration.
                programList.add(Program( 11,
                    requireActivity().getString(R.string.program_keep_warm),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f, 428f),
                    Timer(Range(
                        hmsToSeconds(4, 0, 0),
                        hmsToSeconds(4, 0, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(4, 0, 0))))

                programList.add(Program( 12,
                    requireActivity().getString(R.string.program_manual),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(122f, 464f),
                        18f,
                        428f),
                    Timer(Range(
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(1, 39, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(1, 0, 0))))
            }

            // Eleven Fahrenheit programs shared by three device types. Steps of 5 or 1 degree and
            // single-value ranges decide how many positions the seek bar offers.
            DeviceType.SOUSVIDE_GMC650,
            DeviceType.MULTICOOKER_GMC522,
            DeviceType.MULTICOOKER_GMCW840 -> {
                // With range 230 to 420 and step 5 the bar has (420 - 230) / 5 = 38 positions, and
                // the default 320 lands at (320 - 230) / 5 = 18.
                programList.add(Program( 1,
                    requireActivity().getString(R.string.program_bake),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(230f, 420f),
                        5f,
                        320f),
                    Timer(Range(
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(4, 0, 0)),
                        hmsToSeconds(0, 10, 0),
                        hmsToSeconds(2, 0, 0))))

                programList.add(Program( 2,
                    requireActivity().getString(R.string.program_saute),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(375f, 425f),
                        5f,
                        390f),
                    Timer(Range(
                        hmsToSeconds(0, 5, 0),
                        hmsToSeconds(2, 0, 0)),
                        hmsToSeconds(0, 5, 0),
                        hmsToSeconds(0, 10, 0))))

                programList.add(Program( 3,
                    requireActivity().getString(R.string.program_roast),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(300f, 425f),
                        5f,
                        355f),
                    Timer(Range(
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(3, 0, 0)),
                        hmsToSeconds(0, 10, 0),
                        hmsToSeconds(1, 0, 0))))

                // Widest duration in this list: 4 to 72 hours, which is 14400 to 259200 seconds,
                // with an 8-hour default of 28800.
                programList.add(Program( 4,
                    requireActivity().getString(R.string.program_sous_vide),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(115f, 205f),
                        1f, 130f),
                    Timer(Range(
                        hmsToSeconds(4, 0, 0),
                        hmsToSeconds(72, 0, 0)),
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(8, 0, 0))))

                // The range low and high are equal, so the seek bar max becomes (115 - 115) / 1 =
                // 0 and only one temperature can be chosen. The same holds for the other
                // single-value ranges below.
                programList.add(Program( 5,
                    requireActivity().getString(R.string.program_yogurt),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(115f, 115f),
                        1f,
                        115f),
                    Timer(Range(
                        hmsToSeconds(4, 0, 0),
                        hmsToSeconds(12, 0, 0)),
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(8, 0, 0))))

                programList.add(Program(6,
                    requireActivity().getString(R.string.program_manual),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(175f, 425f),
                        5f, 210f),
                    Timer(Range(
                        hmsToSeconds(0, 5, 0),
                        hmsToSeconds(12, 0, 0)),
                        hmsToSeconds(0, 5, 0),
                        hmsToSeconds(0, 30, 0))))

                programList.add(Program( 7,
                    requireActivity().getString(R.string.program_slow_cook),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(212f, 212f),
                        1f,
                        212f),
                    Timer(Range(
                        hmsToSeconds(4, 0, 0),
                        hmsToSeconds(12, 0, 0)),
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(6, 0, 0))))

                programList.add(Program( 8,
                    requireActivity().getString(R.string.program_keep_warm),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(155f, 155f),
                        1f,
                        155f),
                    Timer(Range(
                        hmsToSeconds(1, 0, 0),
                        hmsToSeconds(4, 0, 0)),
                        hmsToSeconds(0, 30, 0),
                        hmsToSeconds(2, 0, 0))))

                programList.add(Program( 9,
                    requireActivity().getString(R.string.program_rice),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(212f, 212f),
                        1f,
                        212f),
                    Timer(Range(
                        hmsToSeconds(0, 5, 0),
                        hmsToSeconds(8, 0, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(1, 0, 0))))

                programList.add(Program( 10,
                    requireActivity().getString(R.string.program_stew),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(188f, 188f),
                        1f, 188f),
                    Timer(Range(
                        hmsToSeconds(2, 0, 0),
                        hmsToSeconds(4, 0, 0)),
                        hmsToSeconds(0, 10, 0),
                        hmsToSeconds(2, 0, 0))))

                programList.add(Program( 11,
                    requireActivity().getString(R.string.program_steam),
                    Temperature(TempUnit.FAHRENHEIT,
                        Range(212f, 212f),
                        1f, 212f),
                    Timer(Range(
                        hmsToSeconds(0, 20, 0),
                        hmsToSeconds(1, 30, 0)),
                        hmsToSeconds(0, 10, 0),
                        hmsToSeconds(0, 30, 0))))
            }
            // Four Celsius programs with range 0 to 95 and step 1. Their positions 0 to 3
            // (vegetables, fish, meat, chicken) are what the preset radio buttons select.
            DeviceType.SOUSVIDE_GSV150 -> {
                // The duration ceiling hmsToSeconds(59, 59, 0) = 215940 seconds is shared by all
                // four programs.
                programList.add(Program( 1,
                    requireActivity().getString(R.string.program_vegetables),
                    Temperature(TempUnit.CELSIUS,
                        Range(0f, 95f),
                        1f,
                        84f),
                    Timer(Range(
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(59, 59, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 20, 0))))

                programList.add(Program( 2,
                    requireActivity().getString(R.string.program_fish),
                    Temperature(TempUnit.CELSIUS,
                        Range(0f, 95f),
                        1f,
                        60f),
                    Timer(Range(
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(59, 59, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 45, 0))))

                programList.add(Program( 3,
                    requireActivity().getString(R.string.program_meat),
                    Temperature(TempUnit.CELSIUS,
                        Range(0f, 95f),
                        1f,
                        64f),
                    Timer(Range(
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(59, 59, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(1, 0, 0))))

                programList.add(Program( 4,
                    requireActivity().getString(R.string.program_chicken),
                    Temperature(TempUnit.CELSIUS,
                        Range(0f, 95f),
                        1f,
                        60f),
                    Timer(Range(
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(59, 59, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(1, 30, 0))))
            }
            // Twenty Celsius programs share one temperature range and one duration range. The only
            // differences between them are the defaults.
            DeviceType.AIR_FRY_GTA_2800 -> {

                // With step 10 this range gives the seek bar (230 - 30) / 10 = 20 positions. A 180
                // default maps to progress (180 - 30) / 10 = 15.
                val celsiusRange = Range(30f, 230f)
                // One minute to one hour, which is 60 to 3600 seconds, for every program of this
                // type.
                val cookerTimeRange = Range(
                    hmsToSeconds(0, 1, 0),
                    hmsToSeconds(1, 0, 0)
                )

                programList.add(Program( 1,
                    requireActivity().getString(R.string.program_turbo),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 5, 0))))
                programList.add(Program( 2,
                    requireActivity().getString(R.string.program_chips),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 25, 0))))
                programList.add(Program( 3,
                    requireActivity().getString(R.string.program_chicken),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 30, 0))))
                programList.add(Program( 4,
                    requireActivity().getString(R.string.program_defrost),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        60f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 20, 0))))
                programList.add(Program( 5,
                    requireActivity().getString(R.string.program_steak),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 12, 0))))
                programList.add(Program( 6,
                    requireActivity().getString(R.string.program_pie),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        180f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 25, 0))))
                programList.add(Program( 7,
                    requireActivity().getString(R.string.program_pizza),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        210f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 12, 0))))
                programList.add(Program( 8,
                    requireActivity().getString(R.string.program_cake),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        180f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 45, 0))))
                programList.add(Program( 9,
                    requireActivity().getString(R.string.program_ferment),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        30f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 50, 0))))
                programList.add(Program( 10,
                    requireActivity().getString(R.string.program_bread),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        190f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 23, 0))))
                programList.add(Program( 11,
                    requireActivity().getString(R.string.program_cookies),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        190f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 10, 0))))
                programList.add(Program( 12,
                    requireActivity().getString(R.string.program_potato),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        160f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 45, 0))))
                programList.add(Program( 13,
                    requireActivity().getString(R.string.program_bean),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 10, 0))))
                programList.add(Program( 14,
                    requireActivity().getString(R.string.program_fish),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 15, 0))))
                programList.add(Program( 15,
                    requireActivity().getString(R.string.program_pudding),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        180f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 25, 0))))
                programList.add(Program( 16,
                    requireActivity().getString(R.string.program_puff),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        210f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 25, 0))))
                programList.add(Program( 17,
                    requireActivity().getString(R.string.program_chicken_wing),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 15, 0))))
                programList.add(Program( 18,
                    requireActivity().getString(R.string.program_skewer),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 15, 0))))
                programList.add(Program( 19,
                    requireActivity().getString(R.string.program_popcorn),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        230f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 8, 0))))
                programList.add(Program( 20,
                    requireActivity().getString(R.string.program_dried_fruit),
                    Temperature(TempUnit.CELSIUS,
                        celsiusRange,
                        10f,
                        100f),
                    Timer(cookerTimeRange,
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(1, 0, 0))))
            }
            // A single program, so onViewCreated hides the program picker for these types and
            // applies position 0 directly at the end of this method. Any other type leaves the
            // list empty and mProgram null.
            DeviceType.SOUSVIDE_GSV165,
            DeviceType.SOUSVIDE_GSV170 -> {
                programList.add(Program( 1,
                    requireActivity().getString(R.string.program_vegetables),
                    Temperature(TempUnit.CELSIUS,
                        Range(0f, 95f),
                        1f,
                        60f),
                    Timer(Range(
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(59, 59, 0)),
                        hmsToSeconds(0, 1, 0),
                        hmsToSeconds(0, 20, 0))))
            }
        }

        // The adapter receives the list built above. An empty list gives the spinner no selection,
        // so onItemSelected never runs.
        val adapter = ProgramAdapter(activity, programList)
                       
        mProgramSpinner = view.findViewById(R.id.sp_program)
        mProgramSpinner?.adapter = adapter
        // Fires for the spinner's initial selection as well as for user picks and setSelection
        // calls from the presets. Each time it resets the duration and temperature to the new
        // program's defaults.
        mProgramSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                mProgram = mProgramSpinner?.getItemAtPosition(position) as Program
                Log.i(TAG, "Time: ${mProgram?.timer?.defaultValue}")
                // Splits the default seconds into hours and minutes, dropping any seconds: 5400
                // gives 1 hour and 30 minutes.
                val hours = (mProgram!!.timer!!.defaultValue!!).toInt() / 3600
                val minutes = ((mProgram!!.timer!!.defaultValue!!).toInt() % 3600) / 60
                mCurrentTime?.set(Calendar.HOUR_OF_DAY, hours)
                mCurrentTime?.set(Calendar.MINUTE, minutes)
                mTimerValue?.text = getString(R.string.time_format, hours, minutes)

                // The GSV sous-vide types scale the bar differently from the other cookers, and
                // any type not listed, including PRESSURE_COOKER_GPC800, keeps the bar's current
                // max and progress.
                when (discoveredDevice?.deviceType?.toInt()) {
                    DeviceType.SOUSVIDE_GSV150,
                    DeviceType.SOUSVIDE_GSV165,
                    DeviceType.SOUSVIDE_GSV170 -> {
                        val max = mProgram!!.temperature!!.range!!.high!!
                        val min = mProgram!!.temperature!!.range!!.low!!
                        val unit = if(mTemperatureUnit?.checkedRadioButtonId == R.id.rg_temp_unit_celsius) TempUnit.CELSIUS else TempUnit.FAHRENHEIT

                        // In Celsius the bar counts tenths of a step: range 0 to 95 with step 1
                        // gives max 950, and default 84 gives progress 840.
                        if(unit == TempUnit.CELSIUS) {
                            val step = mProgram!!.temperature!!.step!!
                            mTemperatureBar?.max = ((max - min)!! / step * 10).toInt()
                            mTemperatureBar?.progress = (((mProgram!!.temperature!!.defaultValue!! - min) / step) * 10).toInt()
                        } else {
                            // In Fahrenheit the bar spans whole degrees between the converted
                            // bounds. The bounds are rounded and progress is measured from the
                            // converted minimum.
                            val tempMin = Math.round(TempUnit.convert(min.toDouble(), TempUnit.CELSIUS, unit)).toInt()
                            val tempMax =
                                Math.round(TempUnit.convert(max.toDouble(), TempUnit.CELSIUS, unit)).toInt() - tempMin

                            mTemperatureBar?.max = tempMax
                            mTemperatureBar?.progress = (TempUnit.convert(mProgram!!.temperature!!.defaultValue!!.toDouble(), TempUnit.CELSIUS, unit) - tempMin).toInt()
                        }
                    }
                    // For these types one bar position equals one step: range 30 to 230 with step
                    // 10 gives max 20.
                    DeviceType.SOUSVIDE_GMC650,
                    DeviceType.MULTICOOKER_GMC522,
                    DeviceType.MULTICOOKER_GMCW840,
                    DeviceType.AIR_FRY_GTA_2800-> {
                        val max = mProgram!!.temperature!!.range!!.high!!
                        val min = mProgram!!.temperature!!.range!!.low!!
                        val step = mProgram!!.temperature!!.step!!
                        // Setting max and progress programmatically also triggers the seek bar
                        // listener, which refreshes the label and temperatureValue.
                        mTemperatureBar?.max = ((max - min)!! / step).toInt()
                        mTemperatureBar?.progress = ((mProgram!!.temperature!!.defaultValue!! - min) / step).toInt()
                    }
                    else -> {

                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
                
            }
            
        }

        // The program picker is hidden only for the two single-program sous-vide types. The safe
        // call covers layouts without this view.
        val programAction = view.findViewById<View>(R.id.action_program)
        when (discoveredDevice?.deviceType?.toInt()) {
            DeviceType.SOUSVIDE_GSV165,
            DeviceType.SOUSVIDE_GSV170 -> {
                programAction?.visibility = View.GONE
            }
            else -> {
                programAction?.visibility = View.VISIBLE
            }
        }

        // Shown for four types and hidden for the pressure cooker. Other types keep the visibility
        // from their layout.
        val coffeeAction = view.findViewById<View>(R.id.action_coffee)
        when (discoveredDevice?.deviceType?.toInt()) {
            DeviceType.SOUSVIDE_GMC650,
            DeviceType.MULTICOOKER_GMC522,
            DeviceType.MULTICOOKER_GMCW840,
            DeviceType.AIR_FRY_GTA_2800-> {
                coffeeAction?.visibility = View.VISIBLE
            }
            DeviceType.PRESSURE_COOKER_GPC800 -> {
                coffeeAction?.visibility = View.GONE
            }
            else -> {

            }
        }

        mTemperatureUnit = view.findViewById(R.id.rg_temp_unit)
        // Does nothing until a program exists. Otherwise it stores the chosen unit in
        // ApplicationSettings and rebuilds the displayed temperature from mCurrentTemperature
        // rather than from the bar.
        mTemperatureUnit?.setOnCheckedChangeListener { _, checkedId ->
            if (mProgram != null) {
                val new_unit = if (checkedId == R.id.rg_temp_unit_celsius) TempUnit.CELSIUS else TempUnit.FAHRENHEIT
                ApplicationSettings.temperatureInC = (new_unit == TempUnit.CELSIUS)

                // The same step formula the seek bar uses: progress 15 on a 30-based range with
                // step 10 gives 180.
                val temperature = mProgram!!.temperature!!.range!!.low!! + mCurrentTemperature * mProgram!!.temperature!!.step!!

                when (discoveredDevice?.deviceType?.toInt()) {
                    DeviceType.AIR_FRY_GTA_2800 -> {
                        // The air fryer shows the Celsius value as an integer, or the result of
                        // TempUnit.convertChineseTemperature for any other unit.
                        val newT = if(new_unit == TempUnit.CELSIUS) temperature.toInt() else TempUnit.convertChineseTemperature(
                            temperature.toInt()
                        )
                        mTemperatureValue?.text = getString(R.string.temperature_template,
                            newT, new_unit.symbol())
                    }
                    DeviceType.SOUSVIDE_GSV150,
                    DeviceType.SOUSVIDE_GSV165,
                    DeviceType.SOUSVIDE_GSV170 -> {
                        // Switching to Celsius rescales the bar to tenths and resets progress to
                        // the program default, so the user's previous position is not carried
                        // over.
                        if(new_unit == TempUnit.CELSIUS) {
                            val max = mProgram!!.temperature!!.range!!.high!!
                            val min = mProgram!!.temperature!!.range!!.low!!
                            val stepCount = (max - min)!! / mProgram!!.temperature!!.step!!
                            mTemperatureBar?.max = (stepCount * 10).toInt()
                            mTemperatureBar?.progress =
                                (((mProgram!!.temperature!!.defaultValue!! - mProgram!!.temperature!!.range!!.low!!) / mProgram!!.temperature!!.step!!) * 10).toInt()
                            val oldUnit = mProgram!!.temperature!!.units!!
                            // The label divides the converted value by 10 and uses the float
                            // template.
                            mTemperatureValue?.text = getString(
                                R.string.temperature_template_float, TempUnit.convert(
                                    temperature.toDouble(),
                                    oldUnit,
                                    new_unit
                                ) / 10, new_unit.symbol()
                            )
                        } else {

                            // Switching to Fahrenheit spans the bar between the rounded converted
                            // bounds, and progress is set from the default minus the converted
                            // minimum.
                            val max = mProgram!!.temperature!!.range!!.high!!
                            val min = mProgram!!.temperature!!.range!!.low!!

                            val tempMin = Math.round(TempUnit.convert(min.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT)).toInt()
                            val tempMax =
                                Math.round(TempUnit.convert(max.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT)).toInt() -tempMin

                            mTemperatureBar?.max = tempMax
                            mTemperatureBar?.progress =
                                (mProgram!!.temperature!!.defaultValue!! - tempMin).toInt()
                            val oldUnit = mProgram!!.temperature!!.units!!
                            mTemperatureValue?.text = getString(
                                R.string.temperature_template, Math.round(
                                    TempUnit.convert(
                                        temperature.toDouble(),
                                        oldUnit,
                                        new_unit
                                    )
                                ), new_unit.symbol()
                            )
                        }
                    }
                    else -> {
                        // The remaining types only change the label; the bar keeps its scale
                        // because their step index does not depend on the display unit.
                        val oldUnit = mProgram!!.temperature!!.units!!
                        mTemperatureValue?.text = getString(
                            R.string.temperature_template, Math.round(
                                TempUnit.convert(
                                    temperature.toDouble(),
                                    oldUnit,
                                    new_unit
                                )
                            ).toInt(), new_unit.symbol()
                        )
                    }
                }
            }
        }

        // This check fires the listener above, which returns early while mProgram is still null.
        if(ApplicationSettings.temperatureInC)
            mTemperatureUnit?.check(R.id.rg_temp_unit_celsius)
        else
            mTemperatureUnit?.check(R.id.rg_temp_unit_fahrenheit)

        // The group is hidden and then forced to Fahrenheit. Because it is gone, the user cannot
        // change it, so every later read of checkedRadioButtonId in this view sees Fahrenheit.
        mTemperatureUnit?.visibility = View.GONE
        mTemperatureUnit?.check(R.id.rg_temp_unit_fahrenheit)

        // Found after the unit listener was installed. A unit change fired before this point would
        // find these fields null and skip them through the safe calls.
        mTemperatureValue = view.findViewById(R.id.tv_temperature_value)
        mTemperatureBar = view.findViewById(R.id.sb_temperature)
        // Runs for user drags and for the programmatic updates made by the spinner listener.
        // fromUser is not checked, so both update the label and temperatureValue.
        mTemperatureBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Remembered for the unit listener, which has no other way to recover the current
                // position.
                mCurrentTemperature = progress

                // Asserts a selected program, so any progress change before a selection throws.
                val min = mProgram!!.temperature!!.range!!.low!!

                val unit = if(mTemperatureUnit?.checkedRadioButtonId == R.id.rg_temp_unit_celsius) TempUnit.CELSIUS else TempUnit.FAHRENHEIT

                // The raw temperature in the program's own unit and scale, for example 30 + 15 *
                // 10 = 180 on the air fryer. The branches below may overwrite temperatureValue
                // with a converted figure.
                val temperature = min + progress * mProgram!!.temperature!!.step!!
                temperatureValue = temperature

                when (discoveredDevice?.deviceType?.toInt()) {
                    DeviceType.AIR_FRY_GTA_2800 -> {
                        // Same display rule as in the unit listener, so both paths show the same
                        // number for one position.
                        val newT = if(unit == TempUnit.CELSIUS) temperature.toInt() else TempUnit.convertChineseTemperature(
                            temperature.toInt()
                        )
                        mTemperatureValue?.text = getString(R.string.temperature_template,
                            newT, unit.symbol())
                    }
                    DeviceType.SOUSVIDE_GSV150 -> {
                        // In Celsius the progress is in tenths, so the converted value is divided
                        // by 10 for display.
                        if(unit == TempUnit.CELSIUS) {
                            val oldUnit = mProgram!!.temperature!!.units!!
                            mTemperatureValue?.text = getString(
                                R.string.temperature_template_float, TempUnit.convert(
                                    temperature.toDouble(),
                                    oldUnit,
                                    unit
                                ) / 10, unit.symbol()
                            )
                        } else {
                            // In Fahrenheit the bar position plus 32 is taken as degrees
                            // Fahrenheit, for example 0 + 151 * 1 + 32 = 183. The label shows that
                            // integer, while temperatureValue gets it converted to Celsius.
                            temperatureValue = TempUnit.convert((min + progress * mProgram!!.temperature!!.step!! + 32).toDouble(), TempUnit.FAHRENHEIT, TempUnit.CELSIUS).toFloat()
                            mTemperatureValue?.text = getString(
                                R.string.temperature_template,
                                (min + progress * mProgram!!.temperature!!.step!! + 32).toInt(),
                                unit.symbol()
                            )
                        }
                    }
                    DeviceType.SOUSVIDE_GSV165,
                    DeviceType.SOUSVIDE_GSV170 -> {
                        // The Celsius branch displays tenths like GSV150, but stores TT (position
                        // plus 32) converted from Celsius to Fahrenheit as temperatureValue.
                        if(unit == TempUnit.CELSIUS) {
                            val TT = min + progress * mProgram!!.temperature!!.step!! + 32
                            val oldUnit = mProgram!!.temperature!!.units!!
                            mTemperatureValue?.text = getString(
                                R.string.temperature_template_float, TempUnit.convert(
                                    temperature.toDouble(),
                                    oldUnit,
                                    unit
                                ) / 10, unit.symbol()
                            )
                            temperatureValue = TempUnit.convert(TT.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT).toFloat()
                        } else {
                            // Unlike the GSV150 branch, temperatureValue keeps the Fahrenheit
                            // number unconverted.
                            val TT = min + progress * mProgram!!.temperature!!.step!! + 32
                            temperatureValue = TT.toFloat()
                            mTemperatureValue?.text = getString(
                                R.string.temperature_template,
                                TT.toInt(), unit.symbol()
                            )
                        }
                    }
                    else -> {
                        // Only the label is converted for the remaining types. temperatureValue
                        // keeps the value in the program's own unit, as computed above.
                        val oldUnit = mProgram!!.temperature!!.units!!
                        mTemperatureValue?.text = getString(
                            R.string.temperature_template, Math.round(
                                TempUnit.convert(
                                    temperature.toDouble(),
                                    oldUnit,
                                    unit
                                )
                            ).toInt(), unit.symbol()
                        )
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        mTimer = view.findViewById(R.id.action_timer)
        // The click listener receives the fragment itself.
        mTimer?.setOnClickListener(CookerTimerClickListener(this))

        mTimerValue = view.findViewById(R.id.tv_timer)

        mPresets = view.findViewById(R.id.rg_presets)
        // Each preset moves the spinner to a fixed position, which re-runs onItemSelected and so
        // resets the duration and temperature to that program's defaults. Positions beyond the
        // list size are not checked here.
        mPresets?.setOnCheckedChangeListener { _, checkedId ->
            val unit = if(mTemperatureUnit?.checkedRadioButtonId == R.id.rg_temp_unit_celsius) TempUnit.CELSIUS else TempUnit.FAHRENHEIT

            when (checkedId) {
                R.id.rb_chicken -> {
                    mProgramSpinner?.setSelection(3)
                }
                R.id.rb_fish -> {
                    mProgramSpinner?.setSelection(1)
                }
                R.id.rb_meat -> {
                    mProgramSpinner?.setSelection(2)
                }
                R.id.rb_veg -> {
                    mProgramSpinner?.setSelection(0)
                }
            }
        }

        val action_time_temp = view.findViewById<View>(R.id.action_time_temp)
        // Opens the presets dialog in the child fragment manager.
        action_time_temp?.setOnClickListener {
            val cdf = CookerPresetsFragment.newInstance()
            cdf.show(childFragmentManager, "CookerPresetsFragment")
        }

        mActionCooling = view.findViewById(R.id.sc_cooling)
        // Sends CmdCool only while the button is pressed, so programmatic changes from
        // onDeviceState do not send a command back to the device.
        mActionCooling?.setOnCheckedChangeListener {
            buttonView, isChecked -> if(buttonView.isPressed) { mListener?.sendCommand(discoveredDevice, CmdCool(isChecked)) }
        }

        // These types hide the program picker, so position 0 is applied here directly. The adapter
        // must already be set, or getItemAtPosition has nothing to return.
        when (discoveredDevice?.deviceType?.toInt()) {
            DeviceType.SOUSVIDE_GSV165,
            DeviceType.SOUSVIDE_GSV170 -> {
                mProgram = mProgramSpinner?.getItemAtPosition(0) as Program
                Log.i(TAG, "Time: ${mProgram?.timer?.defaultValue}")
                // Same split as the spinner listener: the 20-minute default of 1200 seconds gives
                // 0 hours and 20 minutes.
                val hours = (mProgram!!.timer!!.defaultValue!!).toInt() / 3600
                val minutes = ((mProgram!!.timer!!.defaultValue!!).toInt() % 3600) / 60
                mCurrentTime?.set(Calendar.HOUR_OF_DAY, hours)
                mCurrentTime?.set(Calendar.MINUTE, minutes)
                mTimerValue?.text = getString(R.string.time_format, hours, minutes)

                // The unit group was forced to Fahrenheit above, so this reads the Fahrenheit
                // setting on every call.
                if(mTemperatureUnit?.checkedRadioButtonId == R.id.rg_temp_unit_celsius) {
                    val max = mProgram!!.temperature!!.range!!.high!!
                    val min = mProgram!!.temperature!!.range!!.low!!
                    val step = mProgram!!.temperature!!.step!!
                    // Tenths scaling: range 0 to 95 with step 1 gives max 950.
                    mTemperatureBar?.max = (((max - min)!! / step) * 10).toInt()
                    mTemperatureBar?.progress =
                        (((mProgram!!.temperature!!.defaultValue!! - min) / step) * 10).toInt()
                } else {
                    val min = mProgram!!.temperature!!.range!!.low!!
                    // Bounds are converted to Fahrenheit and rounded before their difference
                    // becomes the bar's max.
                    val tempMin = Math.round(TempUnit.convert(min.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT)).toInt()
                    val tempMax =
                        Math.round(TempUnit.convert(mProgram!!.temperature!!.range!!.high!!.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT)).toInt() -tempMin

                    mTemperatureBar?.max = tempMax
                    mTemperatureBar?.progress =
                        (TempUnit.convert(mProgram!!.temperature!!.defaultValue!!.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT) - tempMin).toInt()
                }
            }
        }
    }

    /**
     * Formats seconds as zero-padded hours and minutes with the default locale, dropping the
     * seconds: 5430 gives "01:30".
     */
    internal fun secToHM(time: Int): String {
        val h = time / 3600
        val m = ((time % 3600) / 60)
        return String.format(Locale.getDefault(), "%02d:%02d", h, m)
    }

    /**
     * Like secToHM but also shows seconds: 3725 gives "01:02:05".
     */
    private fun secToHMS(time: Int): String {
        val h = time / 3600
        val m = ((time % 3600) / 60)
        val s = time % 60
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
    }

    /**
     * Undoes the toolbar swap made in onViewCreated and dismisses any open time picker so it does
     * not outlive the view.
     */
    override fun onDestroyView() {
        rangeTimePickerDialog?.dismiss()

        mListener?.setToolbar(null)

        val ab = (activity as AppCompatActivity).supportActionBar
        ab?.show()
        super.onDestroyView()
    }

    /**
     * Registers before asking for the cooker state, so a state event posted in reply can reach
     * onDeviceState.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)

        mListener?.getCookerState(discoveredDevice)
    }

    /**
     * Paired with the register call in onStart. Registering the same subscriber twice makes
     * EventBus throw.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The host must implement OnFragmentInteractionListener, otherwise attaching fails with a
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

    /**
     * Same check through the older Activity-based callback. Both overrides assign the same
     * listener, so the result does not depend on which one runs.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Clearing the listener makes later command calls no-ops instead of reaching a detached
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
    
    /**
     * Computes total seconds as ((h * 60) + m) * 60 + s: (1, 30, 0) gives 5400 and (59, 59, 0)
     * gives 215940.
     */
    internal fun hmsToSeconds(h: Int, m: Int, s: Int): Int {
        return ((h * 60) + m) * 60 + s
    }

    /**
     * Last cooling flag reported by the device through onDeviceState.
     */
    private var coolState: Boolean = false
    /**
     * Held so onDestroyView can dismiss the picker.
     */
    internal var rangeTimePickerDialog: RangeTimePickerDialog? = null
    /**
     * Temperature sent with the cook command. It is 0f until the seek bar listener first runs, and
     * its unit depends on which branch of that listener last wrote it.
     */
    private var temperatureValue: Float = 0f
}
