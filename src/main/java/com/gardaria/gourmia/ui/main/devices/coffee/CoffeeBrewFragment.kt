/*
 * Shows a brewing-progress screen for one device, with a spinning image and a stop action.
 * newInstance stores the device in the arguments bundle, and onCreateView reads it back. onAttach
 * requires the host to be an OnFragmentInteractionListener, which receives stop requests and this
 * screen's toolbar. While the view exists, the activity's action bar is hidden in favour of the
 * fragment's own toolbar, and onDestroyView restores it.
 */
package com.gardaria.gourmia.ui.main.devices.coffee

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice
import com.gardaria.syncleolib.udp.model.DeviceToken

class CoffeeBrewFragment : Fragment() {
    companion object {
        /**
         * Milliseconds per full turn of the brew image; makeAnimation converts it to a Long, so
         * 1000 gives one rotation per second.
         */
        private var ROTATE_DURATION = 1000
        fun newInstance(discoveredDevice: DiscoveredDevice): CoffeeBrewFragment {
            val fragment = CoffeeBrewFragment()
            val args = Bundle()
            // The key must match the one read in onCreateView, or the device comes back null
            // there.
            args.putParcelable("USER_DEVICE_EXTRA", discoveredDevice)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; every call goes through a safe call, so calls made
     * after detach do nothing.
     */
    internal var mListener: OnFragmentInteractionListener? = null
    var discoveredDevice: DiscoveredDevice? = null
    private var mBrewAnim: ImageView? = null
    /**
     * Built on the first stop tap from the toolbar and reused for later taps.
     */
    internal var mConfirmationDialog: AlertDialog? = null
    internal var mAnalyticsApiClient = AnalyticsApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_coffee_brew, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The options-menu stop sends the stop request at once, without the confirmation dialog
        // that the toolbar path shows.
        if (item.itemId == R.id.action_stop) {
            mListener?.sendStopCoffeeFromManual(discoveredDevice)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // arguments!! throws if the fragment was created without newInstance.
        discoveredDevice = arguments!!.getParcelable("USER_DEVICE_EXTRA")
        return inflater.inflate(R.layout.fragment_coffee_brew, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Screen event with an empty property map.
        mAnalyticsApiClient.track(
            AnalyticsApi.ScreenType.Progress,
            HashMap()
        )

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = ""
        toolbar?.inflateMenu(R.menu.menu_coffee_brew)
        // The inner true is only the value of the if and is discarded; the lambda returns the
        // final true, so every item click is reported as handled.
        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_stop) {
                if (mConfirmationDialog == null) {
                    // activity!! throws if the fragment is no longer attached when the item is
                    // tapped.
                    mConfirmationDialog = AlertDialog.Builder(activity!!)
                            .setCancelable(false)
                            .setTitle(getString(R.string.stop_question))
                            .setMessage(getString(R.string.brewing_confirm_stop))
                            .setPositiveButton(R.string.stop) { dialogInterface, which ->
                                mListener?.sendStopCoffeeFromManual(discoveredDevice)

                                // Looks up the stored device by MAC address; if no row matches,
                                // the stop is still sent but no analytics event is tracked.
                                val userDevice = DatabaseHelper.getInstance(activity).getUserDevice(discoveredDevice?.mac);

                                userDevice?.let {
                                    mAnalyticsApiClient.track(
                                        userDevice,
                                        DeviceToken(userDevice.token),
                                        AnalyticsApi.DeviceEvent.Stop,
                                        HashMap()
                                    )
                                }

                                dialogInterface.dismiss()
                            }
                            .setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }
                            .create()
                }
                // Keeps repeated taps from calling show on a dialog that is already visible.
                if (!mConfirmationDialog!!.isShowing) {
                    mConfirmationDialog?.show()
                }
                true
            }
            true
        }
        // The cast throws if the host is not an AppCompatActivity.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar?.hide()
        mListener?.setToolbar(toolbar)
        // set up animation
        mBrewAnim = view.findViewById(R.id.brew_anim)
        mBrewAnim?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // direction true rotates from 0 to 360 degrees, clockwise on screen.
        mBrewAnim?.startAnimation(makeAnimation(true, ROTATE_DURATION))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the toolbar that was handed over in onViewCreated, so the listener does not keep
        // this fragment's view.
        mListener?.setToolbar(null)
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar?.show()
        // Stops the infinitely repeating rotation before the view goes away.
        mBrewAnim?.clearAnimation()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Runs the same listener check for the Activity form of the callback.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is OnFragmentInteractionListener) {
            mListener = activity
        } else {
            throw RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Builds an endlessly repeating spin about the view's centre, with both pivots at 0.5 relative
     * to itself. The linear interpolator keeps the speed even, and false reverses the turn (360
     * down to 0). For example, duration 1000 turns the image 360 degrees every second.
     */
    private fun makeAnimation(direction: Boolean, duration: Int): Animation {
        val rotateAnimation = RotateAnimation(
                if (direction) 0f else (360f), if (direction) (360f) else (0f),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.interpolator = LinearInterpolator()
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.duration = duration.toLong()
        return rotateAnimation
    }
}
