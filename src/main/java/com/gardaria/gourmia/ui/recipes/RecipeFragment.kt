/*
 * Shows one recipe as tabbed pages: a description page, plus an ingredients page when the recipe
 * has ingredients. Its toolbar start action sends the recipe's first cooking program to the parent
 * fragment. onViewCreated reads the id and step from the arguments and takes the recipe from
 * RecipeCache. If the cache misses, it parses the JSON argument, or else requests the recipe from
 * RecipesApiClient for the user's device types and builds the pages once the response reaches the
 * main thread. showRecipe and SectionsPagerAdapter both read mRecipe, so it must be set before the
 * pager is built.
 */
package com.gardaria.gourmia.ui.recipes

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.ApplicationSettings
import com.gardaria.gourmia.api.RecipeCache
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.db.DatabaseHelper
import com.gardaria.gourmia.ui.recipes.models.Recipe
import com.gardaria.gourmia.ui.recipes.models.RecipeProgram

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class RecipeFragment : Fragment() {
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private var mViewPager: ViewPager? = null
    private var mTabLayout: TabLayout? = null

    private var mRecipeId: Int = 0
    /**
     * Passed on to the description page only.
     */
    private var mRecipeStep: Int = 0
    /**
     * Set from the cache, the JSON argument or the network response; the adapter reads it whenever
     * the pager asks for a count, page or title.
     */
    var mRecipe: Recipe? = null

    /**
     * Null unless the parent fragment is a RecipesView; every use is a safe call, so without such
     * a parent the start command and the toolbar hand-off do nothing.
     */
    private var mListener: RecipesView? = null

    init {
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (parentFragment is RecipesView) {
            mListener = parentFragment as RecipesView
        }
        return inflater.inflate(R.layout.fragment_recipe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.recipe)

        toolbar?.inflateMenu(R.menu.menu_recipe)

        toolbar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_start -> {
                        // Collects one entry per step that sets a program, time or temperature;
                        // only the first entry is sent below.
                        var programList = emptyList<RecipeProgram>()

                        if (mRecipe?.steps != null) {
                            // These live outside the loop, so a step that leaves a value unset
                            // reuses an earlier step's value, e.g. a step with only a temperature
                            // keeps the previous program and time.
                            var device = 0
                            var program = 0
                            var time = 0
                            var temp = 0
                            for (step in mRecipe?.steps!!) {
                                if (step.program != null || step.time != 0 || step.tempValue != 0) {
                                    if (step.program != null) {
                                        // Program text that is not a whole number becomes program
                                        // 0.
                                        program = try {
                                            step.program.toInt()
                                        } catch (e: NumberFormatException) {
                                            0
                                        }
                                    }
                                    if (step.time != 0) {
                                        // The step time is multiplied by 60, so a time of 5 is
                                        // sent as 300.
                                        time = step.time * 60
                                    }
                                    if (step.tempValue != 0) {
                                        temp = step.tempValue
                                    }
                                    if (step.device != null) device = step.device.type

                                    programList += RecipeProgram(device, program, time, temp)
                                }
                            }
                        }

                        // When no step carries a program, time or temperature, nothing is sent and
                        // the recipe id is not saved.
                        if (programList.isNotEmpty()) {
                            val recipeProgram = programList[0]
                            mListener?.sendStartFromRecipe(mRecipeId, recipeProgram.deviceType,
                                    recipeProgram.program, recipeProgram.time, recipeProgram.temp)

                            // Saved whenever a program was found, even when there is no listener
                            // to send it to.
                            ApplicationSettings.setRecipeId(mRecipeId)
                        }

                        return true
                    }
                }
                // Any other menu item gets the fragment's default handling.
                return super@RecipeFragment.onOptionsItemSelected(item)
            }
        })

        mListener?.setToolbar(toolbar)

        // Arguments must be set, as newInstance does; a missing key reads as 0.
        mRecipeId = arguments!!.getInt(RECIPE_ID)
        mRecipeStep = arguments!!.getInt(RECIPE_STEP)

        // The cache is tried first; the JSON argument and the network request are used only on a
        // miss.
        mRecipe = RecipeCache.recipeCache[mRecipeId]

        if (mRecipe == null) {
            val recipeJson = arguments?.getString(JSON, null)

            if (recipeJson != null) {
                mRecipe = Gson().fromJson(recipeJson, Recipe::class.java)
                // Cached under the id parsed from the JSON, not under mRecipeId.
                RecipeCache.recipeCache.put(mRecipe?.recipeId, mRecipe)
                Log.i(TAG, "Device = ${mRecipe?.device?.type}")
            } else {
                val deviceTypes = ArrayList<Int>()

                val database = DatabaseHelper.getInstance(activity)

                // The distinct device types of the user's undeleted devices, each listed once, are
                // sent with the request.
                for (device in database.undeletedUserDevices) {
                    if (!deviceTypes.contains(device.deviceType)) {
                        deviceTypes.add(device.deviceType)
                    }
                }

                RecipesApiClient.loadRecipe(deviceTypes, mRecipeId, object : Callback {
                    // On failure, and on an unsuccessful response, nothing is done and showRecipe
                    // is not called.
                    override fun onFailure(call: Call?, e: IOException?) {
                    }

                    override fun onResponse(call: Call?, response: Response) {
                        if (response.isSuccessful) {
                            // The body is read on the callback thread; parsing, the cache update
                            // and showRecipe are posted to the main thread because showRecipe
                            // touches views.
                            val jsonRecipe = response.body()!!.string()

                            Handler(Looper.getMainLooper()).post(Runnable {
                                mRecipe = Gson().fromJson(jsonRecipe, Recipe::class.java)
                                RecipeCache.recipeCache.put(mRecipe?.recipeId, mRecipe)
                                view?.let { showRecipe(it) }
                            })
                        }
                    }
                })
            }
        }

        // Recorded each time the view is created, with the recipe id under the key "recipe".
        val params = HashMap<String, Any>()
        params["recipe"] = mRecipeId
        AnalyticsApi.track(AnalyticsApi.ScreenType.Recipe, params)

        // A recipe still loading is shown when it comes: pages made before would stay empty
        if (mRecipe != null) showRecipe(view)
    }

    /**
     * Each call makes a new adapter on the child fragment manager and binds the tabs to the pager,
     * so the tab labels come from getPageTitle.
     */
    private fun showRecipe(view: View) {
        mSectionsPagerAdapter = SectionsPagerAdapter(childFragmentManager)

        mViewPager = view.findViewById<ViewPager>(R.id.view_pager)
        mViewPager?.adapter = mSectionsPagerAdapter

        mTabLayout = view.findViewById<TabLayout>(R.id.tabs)?.apply {
            setupWithViewPager(mViewPager)
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment? {
            // getItem is called to instantiate the fragment for the given page.
            return when (position) {
                // Pages are built from mRecipe as it stands when the pager asks for them; the step
                // goes only to the description page.
                0 -> RecipeDescriptionFragment.newInstance(mRecipe, mRecipeStep)
                1 -> RecipeIngredientsFragment.newInstance(mRecipe)
                else -> null
            }
        }

        /**
         * Finds a page fragment that FragmentPagerAdapter has already added, using the tag it
         * gives its pages, whereas getItem would build a new one.
         */
        fun getActiveFragment(container: ViewPager, position: Int): Fragment? {
            val name = makeFragmentName(container.id, position)
            return childFragmentManager.findFragmentByTag(name)
        }

        private fun makeFragmentName(viewId: Int, index: Int): String {
            // For a pager with id 7 and index 1 this gives "android:switcher:7:1".
            return "android:switcher:" + viewId + ":" + index
        }

        override fun getCount(): Int {
            // The ingredients page is shown only when the recipe has ingredients.
            return if (mRecipe?.ingredients != null && mRecipe!!.ingredients!!.size > 0) 2 else 1
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.tab_description)
                1 -> return getString(R.string.tab_ingredients)
            }
            // Positions beyond 1 have no title.
            return null
        }
    }

    companion object {
        /**
         * Tag for Log calls.
         */
        val TAG: String = RecipeFragment::class.java.simpleName

        /**
         * Argument keys shared by newInstance and onViewCreated.
         */
        const val RECIPE_ID = "RECIPE_ID"
        const val RECIPE_STEP = "RECIPE_STEP"
        const val JSON = "JSON"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param recipeId id of the recipe to show.
         * @param recipeStep step of the recipe to show.
         * @param json recipe as JSON, or null to take it from the cache or load it.
         * @return A new instance of fragment RecipeFragment.
         */
        fun newInstance(recipeId: Int = -1, recipeStep: Int, json: String?): RecipeFragment {
            // recipeId is -1 when the caller omits it.
            val fragment = RecipeFragment()
            val args = Bundle()
            args.putInt(RECIPE_ID, recipeId)
            args.putInt(RECIPE_STEP, recipeStep)
            args.putString(JSON, json)
            fragment.arguments = args
            return fragment
        }
    }
}
