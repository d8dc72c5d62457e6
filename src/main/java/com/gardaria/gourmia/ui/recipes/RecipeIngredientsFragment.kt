/*
 * Lists a recipe's ingredients in a vertical RecyclerView. newInstance stores the recipe
 * serialized to JSON in the arguments. onViewCreated parses it back into its own Recipe object and
 * hands the ingredient list to IngredientsAdapter.
 */
package com.gardaria.gourmia.ui.recipes

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.recipes.adapters.IngredientsAdapter
import com.gardaria.gourmia.ui.recipes.models.Recipe

class RecipeIngredientsFragment : Fragment() {
    private var mRecipe: Recipe? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recipe_ingredients, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments must be set, as newInstance does.
        arguments!!.getInt(RECIPE_ID)
        val recipeJson = arguments?.getString(RECIPE, null)

        if (recipeJson != null){
            mRecipe = Gson().fromJson(recipeJson, Recipe::class.java)
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.ingredients_list)

        // LinearLayoutManager lays the items out vertically by default.
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // With no recipe or no ingredient list, no adapter is set and the list stays empty.
        if (mRecipe != null && mRecipe!!.ingredients != null) {
            val mAdapter = IngredientsAdapter(mRecipe!!.ingredients!!)

            recyclerView.adapter = mAdapter
        }
    }

    companion object {
        const val RECIPE_ID = "RECIPE_ID"
        const val RECIPE = "RECIPE"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param recipe recipe whose ingredients are shown.
         * @return A new instance of fragment RecipeIngredientsFragment.
         */
        fun newInstance(recipe: Recipe?): RecipeIngredientsFragment {
            val fragment = RecipeIngredientsFragment()
            val args = Bundle()
            if (recipe != null) {
                // The id is stored only for a non-null recipe.
                args.putInt(RECIPE_ID, recipe.recipeId)
            }
            // The recipe is passed as JSON, so this fragment works on a copy parsed from it rather
            // than on the caller's object.
            args.putString(RECIPE, Gson().toJson(recipe))
            fragment.arguments = args
            return fragment
        }
    }
}
