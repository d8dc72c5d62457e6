/*
 * Hosts the recipe browser in a child container: it either opens one recipe straight from its
 * arguments or walks categories, then recipe headers, then a single recipe. Each level is fetched
 * through RecipesApiClient with an OkHttp Callback. On a successful response the JSON body is read
 * on the callback thread, then posted to the main looper. There it becomes a new child fragment
 * added to R.id.container and pushed on the back stack. Each request carries device type ids
 * derived from the user's locally stored devices. The RecipesView methods pass start requests and
 * the toolbar to the listener captured in onAttach.
 */
package com.gardaria.gourmia.ui.recipes

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.main.OnFragmentInteractionListener
import com.gardaria.gourmia.ui.recipes.models.Category
import com.gardaria.gourmia.ui.recipes.models.Header
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class RecipesTabFragment : Fragment(), RecipesView {

    /**
     * Set in onAttach and cleared in onDetach, so forwarding calls made while detached are dropped
     * silently by the safe calls.
     */
    var mListener: OnFragmentInteractionListener? = null
    var recipesApi: RecipesApiClient? = null
    /**
     * Holds the child most recently added to the container; loadRecipe checks its type to decide
     * whether a previous RecipeFragment must be removed first.
     */
    var fragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recipes_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // RecipesApiClient is used here as a single shared instance, so from this point the load
        // methods' safe calls on recipesApi go through.
        recipesApi = RecipesApiClient
        val arguments = arguments
        // Bundle.getInt returns 0 for an absent key, so -1 comes only from a null bundle or from
        // newInstance's default recipeId.
        val recipeId = arguments?.getInt(RECIPE_ID) ?: -1
        val deviceType = arguments?.getInt(DEVICE_TYPE)
        val recipeStep = arguments?.getInt(RECIPE_STEP) ?: 0
        if (recipeId == -1){
            // The two-argument newInstance never stores DEVICE_CLASS, so in that case getInt
            // yields 0 and getDeviceTypes uses ordinal 0 of DeviceClass.
            openRecipeCategories(arguments?.getInt(DEVICE_CLASS) ?: -1)
        } else {
            // Opened without JSON and with the step from the arguments, unlike loadRecipe, which
            // passes fetched JSON and step 0.
            fragment = RecipeFragment.newInstance(recipeId, recipeStep, null)
            // commitAllowingStateLoss lets the transaction run even after the host saved its
            // state, at the cost of the change not being restored.
            childFragmentManager.beginTransaction()
                    .add(R.id.container, fragment!!, RecipeFragment.TAG)
                    .addToBackStack(RecipeFragment.TAG)
                    .commitAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun openRecipeCategories(deviceClass: Int) {
        loadCategories(deviceClass)
    }

    /**
     * A null category or header is ignored, so no request is made and the screen does not change.
     */
    override fun openRecipeCategory(deviceClass: Int, category: Category?) {
        if (category != null)
            loadHeaders(deviceClass,category.categoryId)
    }

    override fun openRecipe(deviceClass: Int, header: Header?) {
        if (header !=null)
            loadRecipe(deviceClass, header.id)
    }

    override fun sendStartFromRecipe(recipe: Int, strength: Int) {
        mListener?.sendStartTeaFromRecipe(recipe, strength)
    }

    override fun sendStartFromRecipe(recipe: Int, cookingTime: Int, temperature: Int) {
        mListener?.sendStartTeaFromRecipe(recipe, cookingTime, temperature)
    }

    /**
     * The listener takes deviceType first, so the arguments are reordered here rather than passed
     * in the same order.
     */
    override fun sendStartFromRecipe(recipe: Int, deviceType: Int, cookingProgram: Int, cookingTime: Int, temperature: Int) {
        mListener?.sendStartCookFromRecipe(deviceType, recipe, cookingProgram, cookingTime, temperature)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener)
            mListener = context
        else
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    /**
     * Applies the same listener check for the Activity overload; either overload throws if the
     * host does not implement OnFragmentInteractionListener.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener)
            mListener = context
        else
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun loadCategories(deviceClass: Int) {
        val deviceTypes = getDeviceTypes(deviceClass)
        // Runs asynchronously; onViewCreated returns before the categories appear.
        recipesApi?.loadCategories(deviceTypes, object : Callback {
            // Failures are only logged, so the container stays empty or unchanged and the user
            // sees no error.
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                Log.e(TAG, e?.message)
            }

            override fun onResponse(call: Call?, response: Response?) {
                // A null or unsuccessful response is dropped without logging.
                if (response != null && response.isSuccessful()) {
                    // Reading the body is blocking I/O, so it happens here on OkHttp's thread
                    // rather than in the posted block; json may be null if there is no body.
                    val json = response.body()?.string()
                    Log.i(TAG, "Response = " + json)
                    // Fragment transactions must run on the main thread, hence the post to the
                    // main looper.
                    Handler(Looper.getMainLooper()).post {
                        // Any exception while building or adding the child is only printed,
                        // leaving the previous screen in place.
                        try {
                            fragment = CategoriesFragment.newInstance(deviceClass, json)
                            childFragmentManager.beginTransaction()
                                    .add(R.id.container, fragment!!, CategoriesFragment.TAG)
                                    .addToBackStack(CategoriesFragment.TAG)
                                    .commitAllowingStateLoss()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })

    }

    private fun loadHeaders(deviceClass: Int, categoryId: Int) {
        val deviceTypes = getDeviceTypes(deviceClass)
        recipesApi?.loadHeaders(deviceTypes, categoryId ,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                Log.e(TAG, e?.message)
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response != null && response.isSuccessful()) {
                    val json = response.body()?.string()
                    Log.i(TAG, "Response = " + json)
                    Handler(Looper.getMainLooper()).post {
                        try {
                            // The category id goes along with the JSON so the headers list knows
                            // which category it shows.
                            fragment = RecipesFragment.newInstance(deviceClass, categoryId, json)
                            childFragmentManager.beginTransaction()
                                    .add(R.id.container, fragment!!, RecipesFragment.TAG)
                                    .addToBackStack(RecipesFragment.TAG)
                                    .commitAllowingStateLoss()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    private fun loadRecipe(deviceClass: Int, recipeId: Int) {
        val deviceTypes = getDeviceTypes(deviceClass)
        recipesApi?.loadRecipe(deviceTypes, recipeId ,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                Log.e(TAG, e?.message)
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response != null && response.isSuccessful()) {
                    val json = response.body()?.string()
                    Log.i(TAG, "Response = " + json)
                    Handler(Looper.getMainLooper()).post {
                        try {
                            // A RecipeFragment already shown is removed so recipes do not pile up.
                            // This removal is its own transaction and is not on the back stack.
                            if (fragment is RecipeFragment) {
                                childFragmentManager.beginTransaction().remove(fragment!!).commitAllowingStateLoss()
                            }
                            fragment = RecipeFragment.newInstance(recipeId, 0, json)
                            childFragmentManager.beginTransaction()
                                    .add(R.id.container, fragment!!, RecipeFragment.TAG)
                                    .addToBackStack(RecipeFragment.TAG)
                                    .commitAllowingStateLoss()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    // Collects the device type ids of the given class that the user has registered devices for
    private fun getDeviceTypes(deviceClass: Int) : List<Int> {
        val ids = ArrayList<Int>()
        // activity!! requires the fragment to be attached; each load method calls this
        // synchronously before its request.
        val db = DatabaseHelper.getInstance(activity!!.applicationContext)
        // The int is treated as a DeviceClass ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        when(DeviceClass.values()[deviceClass])  {
            DeviceClass.TEA -> {
                val devices = db.getAllUserDevicesByType(DeviceType.TEAMAKER_GWTC8500)
                if (devices != null && devices.isNotEmpty())
                    ids.add(DeviceType.TEAMAKER_GWTC8500)
            }
            DeviceClass.COOKING -> {
                val devices10 = db.getAllUserDevicesByType(DeviceType.PRESSURE_COOKER_GPC800)
                val devices12 = db.getAllUserDevicesByType(DeviceType.AIR_FRY_GTA_2800)
                val devices21 = db.getAllUserDevicesByType(DeviceType.SOUSVIDE_GMC650)
                val devices26 = db.getAllUserDevicesByType(DeviceType.MULTICOOKER_GMC522)
                val devices24 = db.getAllUserDevicesByType(DeviceType.MULTICOOKER_GMCW840)
                val devices9 = db.getAllUserDevicesByType(DeviceType.SOUSVIDE_GSV150)
                // The ids keep this fixed order. For example, owning an SOUSVIDE_GSV150 and a
                // PRESSURE_COOKER_GPC800 gives [PRESSURE_COOKER_GPC800, SOUSVIDE_GSV150]; owning
                // none gives an empty list.
                if (devices10 != null && devices10.isNotEmpty())
                    ids.add(DeviceType.PRESSURE_COOKER_GPC800)
                if (devices12 != null && devices12.isNotEmpty())
                    ids.add(DeviceType.AIR_FRY_GTA_2800)
                if (devices21 != null && devices21.isNotEmpty())
                    ids.add(DeviceType.SOUSVIDE_GMC650)
                if (devices26 != null && devices26.isNotEmpty())
                    ids.add(DeviceType.MULTICOOKER_GMC522)
                if (devices24 != null && devices24.isNotEmpty())
                    ids.add(DeviceType.MULTICOOKER_GMCW840)
                if(devices9 != null && devices9.isNotEmpty())
                    ids.add(DeviceType.SOUSVIDE_GSV150)
            }
        }
        return ids
    }

    override fun setToolbar(toolbar: Toolbar?) {
        mListener?.setToolbar(toolbar)
    }

    companion object {
        val TAG = RecipesTabFragment::class.java.simpleName
        /**
         * Argument keys shared by the newInstance factories and onViewCreated.
         */
        val RECIPE_ID = "RECIPE_ID"
        val RECIPE_STEP = "RECIPE_STEP"
        val DEVICE_CLASS = "DEVICE_CLASS"
        val DEVICE_TYPE = "DEVICE_TYPE"

        /**
         * Stores no DEVICE_CLASS, so the categories path then falls back to ordinal 0.
         */
        fun newInstance(recipeId: Int = -1, recipeStep: Int): RecipesTabFragment {
            val fragment = RecipesTabFragment()
            val args = Bundle()
            args.putInt(RECIPE_ID, recipeId)
            args.putInt(RECIPE_STEP, recipeStep)

            fragment.arguments = args
            return fragment
        }

        /**
         * Because the default sits on the first parameter, callers must use named arguments to
         * leave recipeId at -1 and open the categories.
         */
        fun newInstance(recipeId: Int = -1, deviceClass: Int, recipeStep: Int): RecipesTabFragment {
            val fragment = RecipesTabFragment()
            val args = Bundle()
            args.putInt(RECIPE_ID, recipeId)

            args.putInt(DEVICE_CLASS, deviceClass)
            args.putInt(RECIPE_STEP, recipeStep)

            fragment.arguments = args
            return fragment
        }
    }
}
