/*
 * Shows one recipe that arrives as Gson JSON in the arguments: image, description, temperature,
 * total time and a list of steps. The temperature comes from the steps and is converted according
 * to the recipe's device type and the user's unit setting. Step times are summed and shown split
 * into two parts. When a nonzero step number is passed, the view scrolls to the matching list item
 * after layout and flashes its background.
 */
package com.gardaria.gourmia.ui.recipes

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.Gson
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.ApplicationSettings
import com.gardaria.gourmia.api.DeviceType
import com.gardaria.gourmia.ui.main.devices.model.TempUnit
import com.gardaria.gourmia.ui.recipes.adapters.StepsAdapter
import com.gardaria.gourmia.ui.recipes.models.Recipe
import com.gardaria.gourmia.ui.recipes.models.Step
import com.gardaria.gourmia.widgets.WebImageView

class RecipeDescriptionFragment : Fragment() {

    /**
     * Read from the arguments but not used elsewhere in this class.
     */
    private var mRecipeId: Int = 0
    private var mRecipe: Recipe? = null

    private var description: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recipe_description, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if no arguments were set; newInstance always sets them.
        val mArgs = arguments as Bundle

        mRecipeId = mArgs.getInt(RECIPE_ID)
        val recipeStep = mArgs.getInt(RECIPE_STEP)

        val mJson = mArgs.getString(RECIPE, null)
        if (mJson != null) {
            val gson = Gson()
            mRecipe = gson.fromJson<Recipe>(mJson, Recipe::class.java)
        }
        var totalTime = 0

        // Each step overwrites the value, so it ends up as the tempValue of the last step, for
        // example steps with 180 then 0 leave 0.
        var chineseTemp = 0
        if (mRecipe?.steps?.isNotEmpty() == true)
            mRecipe?.steps?.forEach { step ->
                chineseTemp = step.tempValue
            }

        description = view.findViewById<TextView>(R.id.tv_description)
        val image = view.findViewById<WebImageView>(R.id.iv_image)
        val cookingTime = view.findViewById<TextView>(R.id.tv_cooking_time)
        val temperature = view.findViewById<TextView>(R.id.tv_temperature)

        val tempUnitRemembered = if (ApplicationSettings.getTemperatureInC()) TempUnit.CELSIUS else TempUnit.FAHRENHEIT

        when {
            // For this air fryer the value is shown unchanged in Celsius mode and otherwise passed
            // through convertChineseTemperature; a zero value leaves the text untouched.
            mRecipe?.device != null && mRecipe?.device?.type == DeviceType.AIR_FRY_GTA_2800 -> {
                if (chineseTemp != 0) {
                    val temp = if (ApplicationSettings.getTemperatureInC()) {
                        chineseTemp
                    } else {
                        TempUnit.convertChineseTemperature(chineseTemp)
                    }
                    temperature.text = getString(R.string.temperature_template, temp, tempUnitRemembered.symbol())
                }
            }
            // These three device types treat the stored value as Fahrenheit and convert it to the
            // chosen unit, truncating with toInt; other device types set no text.
            mRecipe?.device != null && mRecipe?.device?.type == DeviceType.SOUSVIDE_GMC650 -> {
                temperature.text = getString(R.string.temperature_template,
                        TempUnit.convert(chineseTemp.toDouble(), TempUnit.FAHRENHEIT, tempUnitRemembered).toInt(),
                        tempUnitRemembered.symbol())
            }
            mRecipe?.device != null && mRecipe?.device?.type == DeviceType.MULTICOOKER_GMC522 -> {
                temperature.text = getString(R.string.temperature_template,
                        TempUnit.convert(chineseTemp.toDouble(), TempUnit.FAHRENHEIT, tempUnitRemembered).toInt(),
                        tempUnitRemembered.symbol())
            }
            mRecipe?.device != null && mRecipe?.device?.type == DeviceType.MULTICOOKER_GMCW840 -> {
                temperature.text = getString(R.string.temperature_template,
                        TempUnit.convert(chineseTemp.toDouble(), TempUnit.FAHRENHEIT, tempUnitRemembered).toInt(),
                        tempUnitRemembered.symbol())
            }
        }

        // Visibility depends on the value alone, so a nonzero value for an unlisted device shows
        // whatever text the layout holds.
        if (chineseTemp == 0) {
            temperature.visibility = View.GONE
        } else {
            temperature.visibility = View.VISIBLE
        }

        image.setImageUrl(mRecipe?.image, null)

        val stepsList = view.findViewById<RecyclerView>(R.id.preparationSteps)
        stepsList.layoutManager = LinearLayoutManager(activity)
        // Lets the enclosing NestedScrollView do all the scrolling, so the list lays out all its
        // rows in full.
        stepsList.isNestedScrollingEnabled = false

        val recipeDescription = mRecipe?.description
        if (recipeDescription != null && !recipeDescription.isBlank()) {
            description?.visibility = View.VISIBLE
            description?.text = recipeDescription
        } else {
            description?.visibility = View.GONE
        }

        mRecipe?.steps?.forEach {
            if (it.time != 0) {
                totalTime += it.time
            }
        }


        // Stays null when there is no recipe or no step list, which also skips the jump to a step
        // further down.
        val adapter: StepsAdapter? = mRecipe?.steps?.let {
            val adapter = StepsAdapter(it, object : StepsAdapter.ItemListener {
                override fun onClickVideo(step: Step?) {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("URL", step?.video)
                    // Runs at tap time, so the fragment must still be attached.
                    activity!!.startActivity(intent)
                }
            })

            stepsList.adapter = adapter

            return@let adapter
        }

        // The total is split by 60 into quotient and remainder, for example 150 gives 2 and 30.
        cookingTime.text = getString(R.string.time_format, (totalTime / 60), (totalTime % 60))

        if (totalTime != 0) {
            cookingTime.visibility = View.VISIBLE
        } else {
            cookingTime.visibility = View.GONE
        }

        val nsv = view.findViewById<NestedScrollView>(R.id.nsv)
        // Posted so that the reset to the top runs after layout.
        nsv.post({ nsv.scrollTo(0, 0) })

        if (recipeStep != 0 && adapter != null) {
            // Find the list position of the requested step; only steps with a program, time or temperature are counted
            var index = 0
            // Only steps with a program, time or temperature raise depth, while index counts every
            // row. For example, with rows [text, timed, text, timed] and step 2, the loop stops at
            // index 3. If the step is never reached, index ends at the list size.
            var depth = 0
            // The adapter's items must be non-null here.
            loop@ for (step in adapter.items!!) {
                if (step.program != null || step.time != 0 || step.tempValue != 0) {
                    depth++
                }
                if (depth == recipeStep) {
                    break@loop
                }
                index++
            }
            // Scroll to that item and flash its background briefly
            stepsList.post {
                val layoutManager = stepsList.layoutManager
                // Returns null when the row at index is not laid out, and the line below then
                // throws.
                val viewItem = layoutManager?.findViewByPosition(index)
                nsv.post {
                    // The list's offset inside the scroll content plus the row's offset inside the
                    // list gives the row's scroll position.
                    val top = stepsList.top + (viewItem?.top ?: throw NullPointerException())
                    nsv.scrollTo(0, top)
                    viewItem.setBackgroundColor(0xff000000.toInt())
                    // The black background is set back to transparent after 300 ms on the main
                    // thread.
                    Handler(Looper.getMainLooper()).postDelayed({
                        viewItem.setBackgroundColor(0x00000000)
                    }, 300)
                }
            }
        }
    }

    companion object {

        const val RECIPE_ID = "RECIPE_ID"
        const val RECIPE_STEP = "RECIPE_STEP"
        const val RECIPE = "RECIPE"

        /**
         * A null recipe stores no RECIPE_ID, and Gson writes it as the text "null", which parses
         * back to a null recipe.
         */
        fun newInstance(recipe: Recipe?, recipeStep: Int) =
                RecipeDescriptionFragment().apply {
                    arguments = Bundle().apply {
                        if (recipe != null) {
                            putInt(RECIPE_ID, recipe.recipeId)
                        }
                        putInt(RECIPE_STEP, recipeStep)
                        val gson = Gson()
                        putString(RECIPE, gson.toJson(recipe))
                    }
                }
    }
}
