/*
 * Shows a scrollable list of recipe categories for one device class, both taken from the fragment
 * arguments that newInstance fills in. The categories arrive as a JSON string and are parsed in
 * onViewCreated, and a screen-view analytics event is sent there as well. The parent fragment,
 * when it implements RecipesView, is the only receiver of the toolbar, of category taps and of
 * picked search results. The search and add-recipe menu is put on the screen's own toolbar and
 * also added through onCreateOptionsMenu. Both paths lead to onOptionsItemSelected, and a search
 * started there comes back through onActivityResult with the SEARCH request code.
 */
package com.gardaria.gourmia.ui.recipes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.ui.recipes.adapters.CategoriesAdapter
import com.gardaria.gourmia.ui.recipes.editor.RecipeEditorActivity
import com.gardaria.gourmia.ui.recipes.models.Category
import com.gardaria.gourmia.ui.recipes.models.Header
import com.gardaria.gourmia.ui.recipes.search.RecipeSearchActivity

import org.json.JSONArray
import org.json.JSONObject

class CategoriesFragment : Fragment() {

    /**
     * Set only in onCreateView and only when the parent fragment implements RecipesView; while
     * null, category taps and search results are dropped without notice.
     */
    private var mListener: RecipesView? = null
    private var mAdapter: CategoriesAdapter? = null
    private var optionsMenu: Menu? = null
    private var mCategoriesView: RecyclerView? = null

    init {
        // Without this flag the fragment manager never calls onCreateOptionsMenu or routes menu
        // items here.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing parent fragment fails the type check, so the listener simply stays null.
        parentFragment.let {
            if (it is RecipesView) {
                mListener = it
            }
        }

        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.categories)

        mListener?.setToolbar(toolbar)
        // the host shows no action bar: the menu goes on this screen's own toolbar
        toolbar?.inflateMenu(R.menu.menu_recipes_search)
        toolbar?.setOnMenuItemClickListener { onOptionsItemSelected(it) }

        val mArgs = arguments
        // Falls back to -1 when no arguments exist, a value that matches neither DeviceClass
        // ordinal.
        val deviceClass = mArgs?.getInt(DEVICE_CLASS) ?: -1

        val categories = ArrayList<Category>()
        val list: ArrayList<Category>
        val gson = Gson()
        // With no JSON string, or when "categories" is not an array, the adapter gets an empty
        // list; org.json's get throws when the "categories" key is absent.
        val mJson = mArgs?.getString(JSON, null)
        if (mJson != null) {
            val jObj = JSONObject(mJson)
            val categoriesArray = jObj.get("categories") as? JSONArray

            if (categoriesArray != null) {
                list = ArrayList()
                for (i in 0 until categoriesArray.length()) {
                    // Each array element is turned back into its JSON text and then mapped by Gson
                    // onto Category.
                    list.add(gson.fromJson<Category>(categoriesArray.getString(i), Category::class.java))
                }
            } else {
                list = categories
            }
        } else {
            list = categories
        }


        // The map gets a "section" entry only for the two known ordinals, for example 1 gives
        // "cooking"; for -1 an empty map is sent.
        AnalyticsApi.track(AnalyticsApi.ScreenType.RecipeCategories, HashMap<String, Any>().apply {
            if (deviceClass == DeviceClass.TEA.ordinal) {
                this["section"] = "tea"
            } else if (deviceClass == DeviceClass.COOKING.ordinal) {
                this["section"] = "cooking"
            }
        })

        // The fragment must be attached here; the !! throws otherwise.
        activity!!.also { activity ->
            val ctx = activity.applicationContext
            mAdapter = CategoriesAdapter(ctx, object : CategoriesAdapter.RecipeCategoryItemListener {
                override fun onItemClick(item: Category) {
                    // The device class captured from the arguments goes along with every tapped
                    // category.
                    mListener?.openRecipeCategory(deviceClass, item)
                }
            }, list)
            mCategoriesView = view.findViewById(R.id.categories_list)

            mCategoriesView?.layoutManager = LinearLayoutManager(activity)
            mCategoriesView?.setHasFixedSize(true)
            mCategoriesView?.adapter = mAdapter
            mAdapter?.notifyDataSetChanged()
            mCategoriesView?.invalidate()
        }
    }

    override fun onDestroyView() {
        // Empties the menu reference stored by onCreateOptionsMenu once the view is torn down.
        optionsMenu?.clear()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        optionsMenu = menu
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_recipes_search, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Started for result with SEARCH so onActivityResult can tell the reply apart from
            // other requests.
            R.id.action_search -> startActivityForResult(Intent(activity, RecipeSearchActivity::class.java), SEARCH)
            R.id.action_add_recipe -> startActivity(Intent(activity, RecipeEditorActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // A search result picked: the recipe opens here, where it can be started on a device
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            // The device class is read again from the arguments; a missing recipe id extra yields
            // id 0 in the Header.
            mListener?.openRecipe(arguments?.getInt(DEVICE_CLASS) ?: -1,
                    Header().apply { id = data.getIntExtra(RecipeSearchActivity.RECIPE_ID, 0) })
        }
    }

    companion object {

        val TAG: String = CategoriesFragment::class.java.simpleName
        const val DEVICE_CLASS = "DEVICE_CLASS"
        const val JSON = "JSON"
        private const val SEARCH = 1

        /**
         * A null json is stored as is and leads to an empty category list.
         */
        fun newInstance(deviceClass: Int, json: String?) =
                CategoriesFragment().apply {
                    arguments = Bundle().apply {
                        putInt(DEVICE_CLASS, deviceClass)
                        putString(JSON, json)
                    }
                }
    }
}
