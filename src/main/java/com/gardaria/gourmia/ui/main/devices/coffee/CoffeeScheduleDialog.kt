/*
 * Edits one coffee-machine brew schedule in a full-screen dialog and hands the result to the
 * hosting activity. newInstance packs the device, an optional existing ScheduleItem and an
 * optional list of all schedules into the fragment arguments. onViewCreated unpacks them, creates
 * a fresh item when none was given, and fills the name field, the strength, source and cups
 * spinners, the time label and seven day toggles from that item. Spinner callbacks write each
 * choice back into the shared scheduleItem as it changes. Pressing the done menu item re-reads
 * every control, builds the day mask and passes the item to mListener.sendAddCoffeeSchedule.
 */
package com.gardaria.gourmia.ui.main.devices.coffee

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.Action
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.CoffeeAdapter
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.ScheduleItem
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice
import com.gardaria.syncleolib.utils.ByteUtils

import java.util.Calendar

class CoffeeScheduleDialog : DialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so the ?. call in the done handler does nothing
     * while the fragment is detached.
     */
    internal var mListener: OnFragmentInteractionListener? = null
    var discoveredDevice: DiscoveredDevice? = null
    /**
     * The one object every control writes into; it comes from the "schedule_item" argument, or is
     * created in onViewCreated when that argument is absent.
     */
    internal var scheduleItem: ScheduleItem? = null //current item
    internal var timeView: TextView? = null //time text view
    private var btnMonday: ToggleButton? = null
    private var btnTuesday: ToggleButton? = null
    private var btnWednesday: ToggleButton? = null
    private var btnThursday: ToggleButton? = null
    private var btnFriday: ToggleButton? = null
    private var btnSaturday: ToggleButton? = null
    private var btnSunday: ToggleButton? = null
    /**
     * Scratch day mask rebuilt from zero by checkButtons each time it runs, so this starting value
     * is never sent.
     */
    private var days = 1
    /**
     * Stays true only when an existing item was passed in; a new item gets the current time as its
     * default.
     */
    private var isEdit = true
    private var currentTime: Calendar? = null
    internal var nameView: EditText? = null //name edit text
    internal var strengthSpinner: AppCompatSpinner? = null
    internal var coffeeSpinner: AppCompatSpinner? = null
    internal var cupsSpinner: AppCompatSpinner? = null

    companion object {
        private val EXTRA_ITEMS_FULL_SET = ".extra.ITEMS_FULL_SET"
        /**
         * Pass no event to create a new schedule; allEvents is stored under EXTRA_ITEMS_FULL_SET
         * only when given.
         */
        fun newInstance(
            discoveredDevice: DiscoveredDevice,
            event: ScheduleItem? = null,
            allEvents: java.util.ArrayList<ScheduleItem>? = null
        ): CoffeeScheduleDialog {
            val dialog =
                CoffeeScheduleDialog()
            val args = Bundle()
            args.putParcelable("USER_DEVICE_EXTRA", discoveredDevice)
            if (event != null)
                args.putParcelable("schedule_item", event)
            if (allEvents != null)
                args.putParcelableArrayList(EXTRA_ITEMS_FULL_SET, allEvents)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Builds a bare, untitled Dialog with a transparent window that fills the screen, so the
     * layout from onCreateView supplies all the visible chrome.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val flayout = RelativeLayout(activity)
        flayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)

        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(flayout)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coffee_schedule_editor, container, false)
    }

    /**
     * Arguments must be read first, because every control set up below reads from or writes into
     * scheduleItem.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        discoveredDevice = arguments!!.getParcelable("USER_DEVICE_EXTRA")
        scheduleItem = arguments!!.getParcelable("schedule_item")
        if (scheduleItem == null) {
            scheduleItem = ScheduleItem()
            // A new item gets an index from 0 to 999, drawn at random.
            scheduleItem?.index = (Math.random() * 1000).toInt().toShort()
            isEdit = false
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar?.setNavigationOnClickListener {dismiss()}
        toolbar?.inflateMenu(R.menu.menu_add_event)
        toolbar?.setOnMenuItemClickListener (Toolbar.OnMenuItemClickListener { item ->
            val id = item.itemId
            // The spinners are read again here by selected position, so the item holds the shown
            // values even if an onItemSelected callback never fired.
            if (id == R.id.action_done) {
                val scheduleItems = arguments!!.getParcelableArrayList<ScheduleItem>(EXTRA_ITEMS_FULL_SET)
                if (scheduleItems != null) {
                    var i = 0
                    val size = scheduleItems.size
                    while (i < size) {
                        val listedItem = scheduleItems[i]
                        if (scheduleItem != null && scheduleItem!!.index == listedItem.index) {
                            scheduleItems.removeAt(i)
                            break
                        }
                        i++
                    }
                }
                scheduleItem?.coffee_source = (coffeeSpinner?.getItemAtPosition(coffeeSpinner?.selectedItemPosition!!) as Action).id.toByte()
                scheduleItem?.coffee_strength = (strengthSpinner?.getItemAtPosition(strengthSpinner?.selectedItemPosition!!) as Action).id.toByte()
                // The cups entries carry ids 1 to 5, and the stored value is id times 2, so the
                // "6" entry (id 3) stores 6.
                scheduleItem?.cups = ((cupsSpinner?.getItemAtPosition(cupsSpinner?.selectedItemPosition!!) as Action).id* 2).toByte()

                scheduleItem?.name = ByteUtils.stringToBytes(nameView?.text?.toString())
                // checkButtons first writes the bits for the seven days, then ByteUtils.setBit is
                // applied at position 7 and the result is narrowed to a Byte.
                checkButtons()
                scheduleItem?.days = ByteUtils.byteToUnsignedInt(
                    ByteUtils.setBit(scheduleItem!!.days.toInt(), 7)).toByte()
                mListener?.sendAddCoffeeSchedule(discoveredDevice, scheduleItem)
                dialog.dismiss()
                return@OnMenuItemClickListener true

            }
            false
        })

        //Set up timer attributes
        currentTime = Calendar.getInstance()
        // Only a new item takes the current hour and minute; an edited item keeps its stored time.
        if (!isEdit) {
            scheduleItem?.hours = currentTime!!.get(Calendar.HOUR_OF_DAY).toByte()
            scheduleItem?.minutes = currentTime!!.get(Calendar.MINUTE).toByte()
        }

        //Name view - text
        nameView = view.findViewById(R.id.et_name)
        nameView?.setText(ByteUtils.bytesToString(scheduleItem?.name!!))

        //Strength - spinner & listener
        val coffeeStrength = ArrayList<Action>()
        coffeeStrength.add(Action(0, activity!!.getString(R.string.light)))
        coffeeStrength.add(Action(1, activity!!.getString(R.string.medium)))
        coffeeStrength.add(Action(2, activity!!.getString(R.string.strong)))

        val strengthAdapter = CoffeeAdapter(activity, coffeeStrength)
        strengthSpinner = view.findViewById(R.id.sp_strength)
        strengthSpinner?.adapter = strengthAdapter
        // Each change is written into scheduleItem at once; the strength ids 0 to 2 equal their
        // list positions.
        strengthSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?,
                                        position: Int, p3: Long) {
                scheduleItem?.coffee_strength =
                        (strengthSpinner?.getItemAtPosition(position) as Action).id.toByte()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}

        }

        // Because ids equal positions, the stored strength value is used directly as the selection
        // index.
        strengthSpinner?.setSelection(scheduleItem?.coffee_strength?.toInt()!!)

        val coffeeSource = ArrayList<Action>()
        coffeeSource.add(Action(0, activity!!.getString(R.string.beans)))
        coffeeSource.add(Action(1, activity!!.getString(R.string.ground)))

        val coffeeSourceAdapter = CoffeeAdapter(activity, coffeeSource)
        coffeeSpinner = view.findViewById(R.id.sp_coffee)
        coffeeSpinner?.adapter = coffeeSourceAdapter
        coffeeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?,
                                        position: Int, p3: Long) {
                scheduleItem?.coffee_source =
                        (coffeeSpinner?.getItemAtPosition(position) as Action).id.toByte()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}

        }

        // The source ids 0 and 1 also equal their positions, so the stored value selects the
        // matching entry.
        coffeeSpinner?.setSelection(scheduleItem?.coffee_source?.toInt()!!)


        val cupsSizes = ArrayList<Action>()
        // Labels show the cup count and ids hold half of it; the selection below divides by 2 and
        // subtracts 1, so 8 cups selects position 3.
        cupsSizes.add(Action(1, "2"))
        cupsSizes.add(Action(2, "4"))
        cupsSizes.add(Action(3, "6"))
        cupsSizes.add(Action(4, "8"))
        cupsSizes.add(Action(5, "10"))

        val sizeAdapter = CoffeeAdapter(activity, cupsSizes)
        cupsSpinner = view.findViewById(R.id.sp_cups)
        cupsSpinner?.adapter = sizeAdapter
        cupsSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?,
                                        position: Int, p3: Long) {
                scheduleItem?.cups = ((cupsSpinner?.getItemAtPosition(position) as Action).id *2).toByte()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}

        }

        // a new schedule has no cups yet (0): its first entry, 2 cups, is shown
        cupsSpinner?.setSelection((scheduleItem?.cups?.div(2)!!-1).coerceAtLeast(0))

        //Time view
        timeView = view.findViewById(R.id.tv_time)
        // Hours and minutes are formatted with the time_format string resource.
        timeView?.text = getString(R.string.time_format, scheduleItem?.hours!!, scheduleItem?.minutes!!)
        //Action Time - set listener
        view.findViewById<View>(R.id.action_time)?.setOnClickListener(ScheduleTimeClickListener(this))

        //day buttons checked listener
        val listener= IgnoreCheckedChangeListener
        btnMonday = view.findViewById(R.id.tb_monday)
        btnMonday?.setOnCheckedChangeListener(listener)
        btnTuesday = view.findViewById(R.id.tb_tuesday)
        btnTuesday?.setOnCheckedChangeListener(listener)
        btnWednesday = view.findViewById(R.id.tb_wednesday)
        btnWednesday?.setOnCheckedChangeListener(listener)
        btnThursday = view.findViewById(R.id.tb_thursday)
        btnThursday?.setOnCheckedChangeListener(listener)
        btnFriday = view.findViewById(R.id.tb_friday)
        btnFriday?.setOnCheckedChangeListener(listener)
        btnSaturday = view.findViewById(R.id.tb_saturday)
        btnSaturday?.setOnCheckedChangeListener(listener)
        btnSunday = view.findViewById(R.id.tb_sunday)
        btnSunday?.setOnCheckedChangeListener(listener)

        //check day buttons from the schedule's days
        parseDays(scheduleItem?.days)
    }

    /**
     * The window is set to MATCH_PARENT again when the dialog starts, so it keeps filling the
     * screen once it is shown.
     */
    override fun onStart() {
        super.onStart()

        //Make dialog full screen
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT)

    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context throws at attach
     * time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Activity overload of onAttach with the same check, for callers that still use it.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Dropping the reference keeps the detached fragment from holding on to its activity.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Rebuilds the day mask from the toggles, one bit per day, stores it in scheduleItem and
     * returns how many days are checked.
     */
    private fun checkButtons(): Int {
        days = 0
        var j = 0
        j += (if (btnMonday!!.isChecked) 1 else 0)
        j += if (btnTuesday!!.isChecked) 1 else 0
        j += if (btnWednesday!!.isChecked) 1 else 0
        j += if (btnThursday!!.isChecked) 1 else 0
        j += if (btnFriday!!.isChecked) 1 else 0
        j += if (btnSaturday!!.isChecked) 1 else 0
        j += if (btnSunday!!.isChecked) 1 else 0

        // Weights are powers of two from Monday (1) to Sunday (64); Monday and Friday checked
        // gives 1 + 16 = 17.
        days += if (btnMonday!!.isChecked) 1 else 0
        days += if (btnTuesday!!.isChecked) 2 else 0
        days += if (btnWednesday!!.isChecked) 4 else 0
        days += if (btnThursday!!.isChecked) 8 else 0
        days += if (btnFriday!!.isChecked) 16 else 0
        days += if (btnSaturday!!.isChecked) 32 else 0
        days += if (btnSunday!!.isChecked) 64 else 0
        scheduleItem?.days = days.toByte()
        return j
    }

    /**
     * Does the reverse of checkButtons and leaves the toggles unchanged when no days value is
     * given.
     */
    private fun parseDays(cDays: Byte?) {

        if (cDays == null)
            return

        val days = cDays.toInt()

        // Bit positions 0 to 6 match the weights in checkButtons, so Monday is bit 0 and Sunday is
        // bit 6.
        btnMonday?.isChecked = ByteUtils.getBit(days, 0)
        btnTuesday?.isChecked = ByteUtils.getBit(days, 1)
        btnWednesday?.isChecked = ByteUtils.getBit(days, 2)
        btnThursday?.isChecked = ByteUtils.getBit(days, 3)
        btnFriday?.isChecked = ByteUtils.getBit(days, 4)
        btnSaturday?.isChecked = ByteUtils.getBit(days, 5)
        btnSunday?.isChecked = ByteUtils.getBit(days, 6)

    }
}
