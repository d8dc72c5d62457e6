/*
 * Drives a manual brew screen for one coffee machine. It picks a layout by device type, fills
 * spinners and, for the pour-over layout, seek bars, then sends the chosen strength, coffee type
 * and cup count to the hosting activity when the brew menu item is tapped. The device arrives in
 * the fragment arguments, and the hosting activity, which must implement
 * OnFragmentInteractionListener, carries out every command. State comes back as CoffeeDeviceState
 * events on the EventBus between onStart and onStop; each event refreshes the schedule list and
 * the ready flag that decides whether brewing asks for confirmation first. Selections live in
 * plain fields that the listeners keep current, so brew() reads whatever was last chosen.
 */
package com.gardaria.gourmia.ui.main.devices.coffee

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.DeviceManager
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleSet
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.main.MainActivity
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.Action
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.CoffeeAdapter
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.ScheduleAdapter
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.ScheduleItem
import com.gardaria.gourmia.ui.main.devices.model.CoffeeDeviceState
import com.gardaria.gourmia.ui.main.devices.model.TempUnit
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice
import com.gardaria.syncleolib.udp.model.DeviceToken
import com.gardaria.syncleolib.utils.ByteUtils

import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Must be created through newInstance so the device argument that onCreateView reads is present;
 * attaching to a host that is not an OnFragmentInteractionListener throws.
 */
class CoffeeMainFragment : Fragment() {

    /**
     * Set in onCreateView and used from onActivityCreated onward, so touching it earlier throws an
     * uninitialized-property error.
     */
    private lateinit var mainActivity: MainActivity

    private val mAnalyticsApiClient: AnalyticsApi = AnalyticsApi

    /**
     * Set in onAttach and cleared in onDetach; every call through it is null-safe, so commands
     * sent while detached are dropped.
     */
    private var mListener: OnFragmentInteractionListener? = null

    private var mDeviceManager: DeviceManager? = null

    /**
     * Read from the arguments in onCreateView; also used to filter state events and as the target
     * of every command.
     */
    var discoveredDevice: DiscoveredDevice? = null

    /**
     * Action id of the chosen coffee type, 0 or 1 from the list built in onViewCreated; brew()
     * maps 0 to the beans label and anything else to ground.
     */
    private var mCoffeeType = 0
    private var mCoffeeSpinner: AppCompatSpinner? = null

    /**
     * Action id of the chosen strength; stays 0 until the spinner reports a selection.
     */
    private var mStrength = 0
    private var mStrengthSpinner: AppCompatSpinner? = null

    /**
     * Number of cups sent to the machine, which is twice the selected Action id.
     */
    private var mCupsCount = 0
    private var mCupsSpinner: AppCompatSpinner? = null

    private var temperatureValue: TextView?=null
    private var temperatureBar: SeekBar?=null

    private var ratioValue: TextView?=null
    private var ratioBar: SeekBar?=null

    private var coffeeTypeBar: SeekBar?=null
    private var grindBar: SeekBar?=null

    private var scheduleView: RecyclerView? =null
    private var scheduleAdapter: ScheduleAdapter? =null

    private var mConfirmationDialog: AlertDialog? = null

    /**
     * Mirrors the ready flag of the last state event; it is false until the first event arrives,
     * so an early brew tap shows the warning.
     */
    private var isReady:Boolean = false


    /**
     * Delivered on the main thread because it touches the adapter and a flag read by UI callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCoffeeDeviceState(state: CoffeeDeviceState) {

        // Events for other machines are ignored; the bus is shared, so a registered fragment sees
        // every device's state.
        if (state.device == discoveredDevice) {
            setSchedule(state.scheduleItems)
            setReady(state.ready)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        mainActivity = activity as MainActivity

        // Throws if the fragment was created without arguments; the key must match the one used in
        // newInstance.
        discoveredDevice = arguments!!.getParcelable("USER_DEVICE_EXTRA")

        // Device types 4 and 8 use the regular control layout, type 7 the pour-over one
        if(discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.COFFEEMAKER_GCMW4750) {
            return inflater.inflate(R.layout.fragment_coffee_control, container, false)
        }else if(discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.COFFEEMAKER_GCM1120) {
            return inflater.inflate(R.layout.fragment_coffee_control, container, false)
        }else if(discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.COFFEEMAKER_GCM1108) {
            return inflater.inflate(R.layout.fragment_coffee_control_pourover, container, false)
        }

        // Any other type, or a missing device, falls back to the regular layout, whose controls
        // onViewCreated then looks up.
        return inflater.inflate(R.layout.fragment_coffee_control, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mDeviceManager = DeviceManager.getInstance(mainActivity.applicationContext)

        // Observes for as long as this screen's view lives. Each new firmware version list is handed
        // to DeviceManager first and then, when not null, compared by the activity.
        mainActivity.lastFirmwareVersions.observe(viewLifecycleOwner, Observer {
            Log.i("firmwareUpdater", "lastFirmwareVersions changed $it")
            mDeviceManager?.let {mDeviceManager ->
                mDeviceManager.setLastFirmwareVersions(it)
            }

            it?.let {
                mainActivity.compareFirmwareVersions(it)
            }

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null mac and a device no longer in the database both yield null here.
        val userDevice = DatabaseHelper.getInstance(activity).getUserDevice(discoveredDevice?.mac)

        // Leaving before any view is wired means none of the listeners or adapters below are set
        // up for a removed device.
        if (userDevice == null) {
            activity!!.onBackPressed()
            return
        }

        val analyticsItems = HashMap<String, Any>()
        analyticsItems["section"] = "coffee"
        analyticsItems["vendor"] = userDevice.deviceVendor
        analyticsItems["type"] = userDevice.deviceType
        // The token bytes are sent as a hex string.
        analyticsItems["token"] = ByteUtils.bytesToHex(userDevice.token)

        mAnalyticsApiClient.track(AnalyticsApi.ScreenType.Manual, analyticsItems)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.inflateMenu(R.menu.menu_coffee_control)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Brewing while not ready goes through the confirmation dialog instead of starting
                // directly.
                if (item.itemId == R.id.action_brew) {
                    if (!isReady) {
                        showBrewWarning()
                    } else {
                        brew()
                    }
                }
                return true
            }
        })

        val ab = (activity as AppCompatActivity).supportActionBar

        // Hidden so the fragment's own toolbar takes its place; onDestroyView shows it again.
        ab?.hide()

        mListener?.setToolbar(toolbar)

        val strengths = ArrayList<Action>()
        // Type 4 offers three strengths with ids 0 to 2 and type 8 offers two with ids 0 and 1;
        // other types get an empty list, so the strength spinner has nothing to select.
        if (userDevice.getDeviceType() == DeviceType.COFFEEMAKER_GCMW4750) {
            strengths.add(Action(0, activity!!.getString(R.string.light)))
            strengths.add(Action(1, activity!!.getString(R.string.medium)))
            strengths.add(Action(2, activity!!.getString(R.string.strong)))
        } else if (userDevice.getDeviceType() == DeviceType.COFFEEMAKER_GCM1120) {
            strengths.add(Action(0, activity!!.getString(R.string.light)))
            strengths.add(Action(1, activity!!.getString(R.string.strong)))
        }

        val strengthAdapter = CoffeeAdapter(activity, strengths)

        mStrengthSpinner = view.findViewById(R.id.sp_strength)
        mStrengthSpinner?.setAdapter(strengthAdapter)
        mStrengthSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                mStrength = (mStrengthSpinner?.getItemAtPosition(i) as Action).id
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        })

        val presetsRadioGroup = view.findViewById<RadioGroup>(R.id.rg_presets)
        // Presets move only the pour-over bars; with the regular layout those bars are null and
        // the calls do nothing. For example, rb_fathers sets the ratio bar to 7, shown as 1/17,
        // and the temperature bar to 65, which is 90 degrees Celsius.
        presetsRadioGroup?.setOnCheckedChangeListener { group, checkedId ->  when (checkedId) {
            R.id.rb_fathers -> {
                ratioBar?.setProgress(7)
                temperatureBar?.setProgress(65)
            }
            R.id.rb_morning -> {
                ratioBar?.setProgress(6)
                temperatureBar?.setProgress(61)
            }
            R.id.rb_arabica -> {
                ratioBar?.setProgress(8)
                temperatureBar?.setProgress(64)
            }
        }}

        val coffeeTypes = ArrayList<Action>()
        coffeeTypes.add(Action(0, activity!!.getString(R.string.beans)))
        coffeeTypes.add(Action(1, activity!!.getString(R.string.ground)))

        val coffeeTypeAdapter = CoffeeAdapter(activity, coffeeTypes)

        mCoffeeSpinner = view.findViewById(R.id.sp_coffee)
        mCoffeeSpinner?.setAdapter(coffeeTypeAdapter)
        mCoffeeSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                mCoffeeType = (mCoffeeSpinner?.getItemAtPosition(i) as Action).id
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        })

        // Each id is half the cup count in its label, because the selection handler doubles it;
        // type 4 goes up to 10 cups and type 8 up to 6.
        val cupCounts = ArrayList<Action>()
        if (userDevice.getDeviceType() == DeviceType.COFFEEMAKER_GCMW4750) {
            cupCounts.add(Action(1, "2"))
            cupCounts.add(Action(2, "4"))
            cupCounts.add(Action(3, "6"))
            cupCounts.add(Action(4, "8"))
            cupCounts.add(Action(5, "10"))
        } else if (userDevice.getDeviceType() == DeviceType.COFFEEMAKER_GCM1120) {
            cupCounts.add(Action(1, "2"))
            cupCounts.add(Action(2, "4"))
            cupCounts.add(Action(3, "6"))
        }

        val cupSpinnerAdapter = CoffeeAdapter(activity, cupCounts)

        mCupsSpinner = view.findViewById(R.id.sp_cups)
        mCupsSpinner?.setAdapter(cupSpinnerAdapter)
        mCupsSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                // For example, the "6" item has id 3, which gives 6 cups.
                mCupsCount = (mCupsSpinner?.getItemAtPosition(i) as Action).id * 2
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        })


        // Tapping an item opens the edit dialog with that item, while enable and remove go
        // straight to the host, which sends the command; the refreshed list arrives later through
        // a state event.
        val listener = object: ScheduleAdapter.ItemListener {

            override fun onOpenSchedule(scheduleItem: ScheduleItem?) {
                CoffeeScheduleDialog.newInstance(discoveredDevice!!, scheduleItem).show(childFragmentManager, "CoffeeScheduleDialog")
            }

            override fun onEnableSchedule(scheduleItem: ScheduleItem?) {
                mListener?.sendAddCoffeeSchedule(discoveredDevice, scheduleItem)
            }

            override fun onRemoveSchedule(scheduleItem: ScheduleItem?) {
                mListener?.sendRemCoffeeSchedule(discoveredDevice, scheduleItem)
            }

        }

        // Starts empty and is filled only by setSchedule.
        scheduleAdapter = ScheduleAdapter(listener)

        scheduleView = view.findViewById(R.id.rl_schedule)
        scheduleView?.setNestedScrollingEnabled(false)
        scheduleView?.setHasFixedSize(true)
        scheduleView?.setLayoutManager(LinearLayoutManager(scheduleView?.getContext()))
        scheduleView?.setAdapter(scheduleAdapter)

        view.findViewById<View>(R.id.action_new_schedule)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Without a schedule item, the dialog opens for a new schedule.
                CoffeeScheduleDialog.newInstance(discoveredDevice!!).show(childFragmentManager, "CoffeeScheduleDialog")
            }
        })

        // Pour-over controls exist only on device type 7
        if(discoveredDevice != null && discoveredDevice!!.deviceType.toInt() == DeviceType.COFFEEMAKER_GCM1108) {

            temperatureValue = view.findViewById(R.id.tv_temperature_value)
            ratioValue = view.findViewById(R.id.tv_ratio_value)

            temperatureBar = view.findViewById(R.id.sb_temperature)
            // The range 0 to 75 maps to 25 to 100 degrees Celsius, so the start value 68 is 93
            // degrees.
            temperatureBar?.max = 75
            temperatureBar?.progress = 68
            // Bar progress is an offset from 25 degrees Celsius
            val temp = temperatureBar?.progress!! + 25;
            // The label always shows Fahrenheit, even though the bar itself is in Celsius.
            val f = TempUnit.convert(temp.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT).toInt()

            temperatureValue?.text = getString(R.string.temperature_template, f, TempUnit.FAHRENHEIT.symbol())

            temperatureBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                    // Reads the bar rather than the progress argument; both hold the same value
                    // here.
                    var temp = seekBar?.progress!! + 25;
                    var f = TempUnit.convert(temp.toDouble(), TempUnit.CELSIUS, TempUnit.FAHRENHEIT).toInt()

                    temperatureValue?.text = getString(R.string.temperature_template, f, TempUnit.FAHRENHEIT.symbol())
                }

            })

            ratioBar = view.findViewById(R.id.sb_ratio)
            // The range 0 to 10 is shown as 1/10 to 1/20, so the start value 5 reads 1/15.
            ratioBar?.max = 10
            ratioBar?.progress = 5

            ratioValue?.text = "1/" + (ratioBar?.progress!!+10)

            ratioBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    ratioValue?.text = "1/" + (seekBar?.progress!!+10)
                }

            })

            coffeeTypeBar = view.findViewById(R.id.sb_coffee_type)
            // Unlike temperature and ratio, these two bars have no label; their positions are only
            // inputs to updateCoffeeType.
            coffeeTypeBar?.max = 100
            coffeeTypeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {

                    // Moving either bar recomputes both target bars, and their own listeners then
                    // refresh the labels. The temperature and ratio listeners never call back
                    // here, so there is no loop.
                    updateCoffeeType()
                }

            })

            grindBar = view.findViewById(R.id.sb_coffee_grind)
            grindBar?.max = 100
            grindBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }


                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {

                    updateCoffeeType()
                }

            })


        }

    }

    /**
     * Undoes the changes made in onViewCreated: the host drops the fragment's toolbar and the
     * action bar reappears.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mListener?.setToolbar(null)

        val ab = (activity as AppCompatActivity).supportActionBar
        ab?.show()
    }

    /**
     * Registering before requesting state means a reply posted right away still reaches
     * onCoffeeDeviceState.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        mListener?.getCoffeeState(discoveredDevice)
    }

    /**
     * Events arriving after this, including schedule changes, are not shown until the next onStart
     * requests state again.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Both onAttach overloads apply the same check and set the same listener, so either one
     * running is enough.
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
     * Cleared so commands from late callbacks are dropped instead of reaching a detached host.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    // Derives temperature and ratio bar positions from the coffee type and grind bars
    fun updateCoffeeType() {

        // Called only from the pour-over bar listeners, where both bars exist. Coffee type is
        // scaled by 75 and grind by 10. With both bars at 0, the targets are temperature 92 and
        // ratio 15. With coffee type at 75 and grind at 10, both factors are 1.0, giving 92 - 7 +
        // 3 = 88 and 15 + 2 - 1 = 16.
        var coffeeType = coffeeTypeBar?.progress!!.toDouble() / 75.toDouble()
        var grind = grindBar?.progress!!.toDouble() / 10.toDouble()

        val t = 92 - 7*grind + (-6 + 9*grind)*coffeeType
        val r = 15 + 2*grind + (3 - 4*grind)*coffeeType

        // Fractions are dropped by toInt before the bars are set; the bars count from 25 degrees
        // and from 1/10.
        temperatureBar?.setProgress(t.toInt() - 25);
        ratioBar?.setProgress(r.toInt() - 10);
    }

    private fun showBrewWarning() {
        // Built once and reused; setCancelable(false) makes the user pick confirm or cancel.
        if (mConfirmationDialog == null) {
            mConfirmationDialog = AlertDialog.Builder(activity!!)
                .setCancelable(false)
                .setMessage(getString(R.string.coffee_machine_warning))
                .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // Confirm brews with the current selections even though the machine
                        // reported not ready.
                        brew()
                        dialogInterface.dismiss()
                    }
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
            }).create()
        }

        // Keeps the same dialog from being shown twice when the brew item is tapped again while it
        // is open.
        if (!mConfirmationDialog?.isShowing()!!) {
            if (mConfirmationDialog != null) mConfirmationDialog?.show()
        }
    }

    /**
     * The analytics map is nested one level: the outer map holds a single "program" map with the
     * lower-cased coffee type label, the cup count and the strength, for example beans, 6 and 1.
     */
    private fun brew() {
        val coffeeTypeText = if (mCoffeeType == 0) activity!!.getString(R.string.beans) else activity!!.getString(R.string.ground)

        val analyticsItems = HashMap<String, Any>()
        analyticsItems["program"] = coffeeTypeText.toLowerCase();
        analyticsItems["amount"] = mCupsCount;
        analyticsItems["strength"] = mStrength;

        val analyticsParams = HashMap<String, Any>()
        analyticsParams["program"] = analyticsItems;

        val userDevice = DatabaseHelper.getInstance(activity).getUserDevice(discoveredDevice?.mac)

        // Analytics is skipped for a device missing from the database, but the start command below
        // is still sent.
        if (userDevice != null) {
            mAnalyticsApiClient.track(userDevice, DeviceToken(userDevice.token), AnalyticsApi.DeviceEvent.Start, analyticsParams)
        }

        // The argument order is coffee type (the listener's mode), strength, then cups.
        mListener?.sendStartCoffeeFromManual(discoveredDevice, mCoffeeType, mStrength, mCupsCount)
    }

    /**
     * Clears before re-adding so the list always mirrors the latest event; an empty list leaves it
     * empty.
     */
    private fun setSchedule(items: List<CmdScheduleSet>) {
        scheduleAdapter?.clearSchedule()

        for (it in items) {
            scheduleAdapter?.setSchedule(it)
        }
    }

    /**
     * Any value other than 1 counts as not ready.
     */
    private fun setReady(ready: Int) {
        isReady = ready == 1
    }

    companion object {


        /**
         * Stores the device under the key that onCreateView reads back.
         */
        fun newInstance(discoveredDevice: DiscoveredDevice) : CoffeeMainFragment {

            val fragment = CoffeeMainFragment()
            val args = Bundle()
            args.putParcelable("USER_DEVICE_EXTRA", discoveredDevice)
            fragment.arguments = args
            return fragment
        }

    }


}
