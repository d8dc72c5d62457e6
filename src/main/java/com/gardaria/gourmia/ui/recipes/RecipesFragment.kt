/*
 * Shows one category's recipes in a vertical list, built from a JSON string handed over in the
 * fragment arguments. newInstance packs a device class, a category id and the JSON into a Bundle;
 * onViewCreated reads them back, parses the "recipesHeaders" array with Gson, keeps the headers of
 * that category, sends an analytics screen event and binds an adapter. Toolbar setup and item
 * clicks go through mListener, which is set only when the parent fragment implements RecipesView.
 */
package com.gardaria.gourmia.ui.recipes

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.AnalyticsApi
import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter
import com.gardaria.gourmia.ui.recipes.models.Header

import org.json.JSONArray
import org.json.JSONObject

class RecipesFragment : Fragment() {

    /**
     * Stays null when there is no parent fragment or it doesn't implement RecipesView, so toolbar
     * and click calls are then skipped.
     */
    private var mListener: RecipesView? = null
    private var mAdapter: RecipesAdapter? = null
    private var mRecipesView: RecyclerView? = null

    companion object {
        val TAG = RecipesFragment::class.java.simpleName
        const val DEVICE_CLASS = "DEVICE_CLASS"
        const val CATEGORY_ID = "CATEGORY_ID"
        const val JSON = "JSON"

        /**
         * A null jsonRecipes is allowed and yields an empty list.
         */
        fun newInstance(deviceClass: Int, id: Int, jsonRecipes: String?): RecipesFragment {
            val fragment = RecipesFragment()
            val arguments = Bundle()
            arguments.putInt(DEVICE_CLASS, deviceClass)
            arguments.putInt(CATEGORY_ID, id)
            arguments.putString(JSON, jsonRecipes)
            fragment.arguments = arguments
            return fragment
        }
    }

    init {
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = parentFragment
        if (parent is RecipesView) {
            mListener = parent
        }
        return inflater.inflate(R.layout.fragment_recipes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.recipes)
        mListener?.setToolbar(toolbar)

        // The -1 default matches no DeviceClass ordinal, so the analytics event then carries no
        // "section" key.
        val deviceClass = arguments!!.getInt(DEVICE_CLASS, -1)
        val categoryId = arguments!!.getInt(CATEGORY_ID)
        val recipes = ArrayList<Header>()

        val gson = Gson()
        // Keep only the recipe headers that belong to the requested category
        arguments?.getString(JSON, null)?.let {
            val jsonObject = JSONObject(it)
            // If "recipesHeaders" holds anything other than an array, the list stays empty.
            if (jsonObject.get("recipesHeaders") is JSONArray) {
                val jsonArray = jsonObject.get("recipesHeaders") as JSONArray
                for (i in 0..jsonArray.length()-1) {
                    // Each element is read as a string and parsed on its own; e.g. for categoryId
                    // 3, headers with categories 1, 3, 3 give a two-item list.
                    val model = gson.fromJson(jsonArray.getString(i),  Header::class.java)
                    if (model.categoryId == categoryId) {
                        recipes.add(model)
                    }
                }
            }
        }

        AnalyticsApi.track(AnalyticsApi.ScreenType.RecipeList, HashMap<String, Any?>().apply {
            // The device class travels as an enum ordinal, so it is compared against ordinals
            // rather than enum values.
            if (deviceClass == DeviceClass.TEA.ordinal) {
                put("section", "tea")
            } else if (deviceClass == DeviceClass.COOKING.ordinal) {
                put("section", "cooking")
            }

            put("category", categoryId)
        })

        mAdapter = RecipesAdapter(activity!!.applicationContext, object : RecipesAdapter.RecipeHeaderItemListener {
            override fun onItemClick(header: Header?) {
                // The deviceClass from the arguments is passed along with the tapped header.
                mListener?.let { it.openRecipe(deviceClass, header) }
            }
        }, recipes)

        mRecipesView = view.findViewById<RecyclerView>(R.id.recipes_list)
        mRecipesView?.layoutManager = LinearLayoutManager(activity)
        mRecipesView?.setHasFixedSize(true)
        mRecipesView?.isNestedScrollingEnabled = false
        mRecipesView?.adapter = mAdapter
        mAdapter?.notifyDataSetChanged()
        mRecipesView?.invalidate()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clears items already in the menu, so only menu_empty's items remain while this fragment
        // adds its menu.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_empty, menu)
    }
}
