/*
 * Builds a recipe search form, fills its dropdowns and ingredient suggestions from three
 * asynchronous API requests started in onCreate, and shows matching recipes in a bottom sheet.
 * Each response is parsed into lists, and only the adapter assignment is posted to the main
 * looper, because views may only be touched on the main thread. A search runs only when the
 * toolbar find action calls sendQuery, which packs the chosen time, name, rating, the four spinner
 * selections and the typed ingredients into a SearchQuery. The reply becomes Header objects stored
 * in searchResultsList, bound to the RecyclerView before the sheet expands; a picked result ends
 * the screen with its recipe id (RECIPE_ID) as the result.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.app.TimePickerDialog
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter
import com.gardaria.gourmia.ui.recipes.models.Category
import com.gardaria.gourmia.ui.recipes.models.Header
import com.gardaria.gourmia.ui.recipes.models.Ingredient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class RecipeSearchActivity : AppCompatActivity() {

    val TAG = RecipeSearchActivity::class.java.simpleName
    /**
     * Holds the latest search results; each successful response refills it, and the results list
     * shows it.
     */
    var searchResultsList: MutableList<Header>? = ArrayList()

    /**
     * Controls the results sheet: onCreate hides it, showResults expands it, and the results
     * toolbar's close icon hides it again.
     */
    var bottomSheetBehavior: BottomSheetBehavior<CoordinatorLayout>? = null
    var resultsBottomSheet: CoordinatorLayout? = null

    var resultsView: RecyclerView?= null
    var recipesAdapter: RecipesAdapter? = null

    var toolbar: Toolbar? = null

    var recipesApi: RecipesApiClient? = null

    var recipeNameView: EditText? = null
    /**
     * Shows the chosen time as hours and minutes; it is always set together with maxTimeValue in
     * the time picker callback.
     */
    var maxTimeView: TextView? = null
    // Maximum cooking time in seconds
    var maxTimeValue: Int = 0

    var categorySpinner: Spinner? = null
    var cousinTypeSpinner: Spinner? = null
    var cookingMethodSpinner: Spinner? = null
    var tasteSpinner: Spinner? = null
    var ingredientsAutoComplete: MultiAutoCompleteTextView? = null

    var ratingBar: RatingBar? = null

    // The ingredients the server knows; typed names are looked up here
    val ingredientItems: MutableList<Ingredient> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_search)

        // Reports the screen once per creation, with a single section parameter.
        val parameters: MutableMap<String, Any> = HashMap()
        parameters["section"] = "tea"
        AnalyticsApi.track(AnalyticsApi.ScreenType.RecipeSearch, parameters)

        // recipesApi refers to the RecipesApiClient object itself, so every request below goes
        // through that one instance.
        recipesApi = RecipesApiClient

        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = getString(R.string.search)
        toolbar?.inflateMenu(R.menu.menu_recipes_find)
        toolbar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                // Only the find action starts a search; true is returned for every item, so each
                // click counts as handled.
                when (item!!.itemId) {
                    R.id.action_find -> {
                        sendQuery()
                    }
                }

                return true
            }
        })
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp)
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        val resultsToolbar: Toolbar = findViewById(R.id.search_results_toolbar)
        resultsToolbar.title = getString(R.string.search_results)
        resultsToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        resultsToolbar.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Closing only hides the sheet; the adapter and results stay in place until the
                // next search replaces them.
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            }

        })

        resultsBottomSheet = findViewById(R.id.bottom_sheet_search_results)

        recipeNameView = findViewById(R.id.et_recipe_name)

        maxTimeView = findViewById(R.id.tv_cooking_time)
        // The starting label shows zero hours and zero minutes, matching maxTimeValue's initial 0.
        maxTimeView?.text = getString(R.string.time_format, 0, 0)
        val selectTimeView = findViewById<View>(R.id.action_time)
        selectTimeView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The picker opens on the stored time, converting seconds back: 5400 gives 5400 /
                // 3600 = 1 hour and (5400 % 3600) / 60 = 30 minutes. The final true selects
                // 24-hour mode.
                TimePickerDialog(this@RecipeSearchActivity, object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                        maxTimeView?.text = getString(R.string.time_format, hourOfDay, minute)
                        // Converts the picked time to seconds: 1 h 30 min gives (60 + 30) * 60 =
                        // 5400. With hours 0 to 23 and minutes 0 to 59, the largest value is
                        // 86340.
                        maxTimeValue = (hourOfDay * 60 + minute) * 60
                    }

                }, maxTimeValue / 3600, (maxTimeValue % 3600) / 60, true).show()
            }
        })


        // These lists are captured by the network callbacks below, filled there, and then handed
        // to adapters on the main thread.
        val categoriesItems: MutableList<Category> = ArrayList()
        categorySpinner = findViewById(R.id.sp_category)
        val cousinTypeItems: MutableList<String> = ArrayList()
        cousinTypeSpinner = findViewById(R.id.sp_cousin_type)
        val cookingMethodItems: MutableList<String> = ArrayList()
        cookingMethodSpinner = findViewById(R.id.sp_cooking_method)
        val tasteItems: MutableList<String> = ArrayList()
        tasteSpinner = findViewById(R.id.sp_taste)
        ingredientsAutoComplete = findViewById(R.id.mactv_ingredients)
        // The comma tokenizer lets several ingredients be typed, with suggestions applying to the
        // text after the last comma. A threshold of 1 shows suggestions after a single character.
        ingredientsAutoComplete?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        ingredientsAutoComplete?.setThreshold(1)
        ingredientsAutoComplete?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            }

        })


        ratingBar = findViewById(R.id.rb_rating)

        resultsBottomSheet = findViewById(R.id.bottom_sheet_search_results)

        // BottomSheetBehavior.from needs the view's layout params to carry a bottom sheet
        // behavior. The sheet starts hidden until results arrive.
        bottomSheetBehavior = BottomSheetBehavior.from(resultsBottomSheet)
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)

        resultsView = findViewById(R.id.rv_results)
        resultsView?.setLayoutManager(LinearLayoutManager(this))
        // Declares that changes to the adapter's contents do not change the RecyclerView's own
        // size, which lets layout passes be skipped.
        resultsView?.setHasFixedSize(true)

        // Requests the categories for the first spinner. Failures are only printed, leaving the
        // spinner without an adapter.
        recipesApi?.loadCategories(ArrayList(), object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
            }

            override fun onResponse(call: Call?, response: Response?) {
                // Responses that are null or not successful are ignored, so the spinner stays
                // empty.
                if (response != null && response.isSuccessful()) {

                    val responseString = response.body()?.string()
                    Log.i(TAG, "Response = $responseString")

                    // Malformed text, a missing "categories" array, or a category missing any of
                    // the four fields makes org.json throw JSONException: it is printed like a
                    // failure, and the spinner stays empty.
                    try {
                        val categoryJSON = JSONObject(responseString)
                        val categoriesArray = categoryJSON.getJSONArray("categories")
                        // When the array is empty, 0..-1 is an empty range and no categories are
                        // added.
                        for (categoryIndex in 0..(categoriesArray.length() - 1)) {
                            val currentCategory = categoriesArray.get(categoryIndex) as JSONObject
                            val category = Category()
                            category.categoryId = currentCategory.getInt("categoryId")
                            category.categoryName = currentCategory.getString("categoryName")
                            category.categoryImage = currentCategory.getString("categoryImage")
                            category.recipesCount = currentCategory.getInt("recipesCount")
                            categoriesItems.add(category)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return
                    }

                    // Okhttp runs callbacks for enqueued calls on a background thread, so the
                    // spinner adapter is set from a Runnable posted to the main looper.
                    Handler(mainLooper).post(object: Runnable {
                        override fun run() {
                            val adapter = CategoriesAdapter(applicationContext, list = categoriesItems)
                            categorySpinner?.setAdapter(adapter)
                        }

                    })
                }

            }

        })

        val devices: MutableList<Int> = ArrayList()
        // One response supplies three arrays that fill three spinners.
        recipesApi?.loadConstants(devices, SearchConstantsCallback(this, cousinTypeItems, cookingMethodItems, tasteItems))

        // Loads the ingredients used as autocomplete suggestions.
        recipesApi?.loadIngredients(SearchIngredientsCallback(this, ingredientItems))

    }

    /**
     * Reads the form, sends one search request, and on success parses the returned headers and
     * hands them to showResults. It runs on the main thread from the toolbar menu, while parsing
     * happens in the network callback.
     */
    fun sendQuery() {
        val cookingTime = maxTimeValue
        val recipeName = recipeNameView?.text.toString()
        var userRating: Float = 0.0F
        // The rating stays 0 when there is no rating bar.
        if (ratingBar != null) {
            userRating = ratingBar!!.rating
        }

        // Each filter is a one-element list holding the spinner's selected title, or empty while
        // the spinner has no adapter (the constants request not answered or failed).
        val selectedCousinType: List<String> = listOfNotNull(cousinTypeSpinner?.selectedItem as String?)
        val selectedTaste: List<String> = listOfNotNull(tasteSpinner?.selectedItem as String?)
        val selectedCookingMethod: List<String> = listOfNotNull(cookingMethodSpinner?.selectedItem as String?)
        val selectedCategory: List<Int> = listOfNotNull((categorySpinner?.selectedItem as Category?)?.categoryId)
        // The comma-separated names typed, as the server's ingredients
        val typedIngredients = ingredientsAutoComplete?.text.toString().split(",").map { it.trim() }
        val selectedIngredients = ingredientItems.filter { it.ingredientName in typedIngredients }

        val searchQuery: SearchQuery = SearchQuery(selectedIngredients, 0, 0, 0, cookingTime, 0 ,0, selectedCousinType, selectedTaste, userRating, recipeName,
                selectedCategory, selectedCookingMethod)
        val devices: List<Int> = ArrayList()
        recipesApi?.searchRecipes(devices, searchQuery, SearchResultsCallback(this, devices))

    }

    /**
     * Called from the network callback, so the sheet is expanded from the main looper, even when
     * the results are empty.
     */
    fun showResults(resultsList: List<Header>?) {
        Handler(mainLooper).post(ShowResultsRunnable(this))
    }

    companion object {
        // The result extra: the id of the recipe picked from the results
        const val RECIPE_ID = "RECIPE_ID"
    }
}
