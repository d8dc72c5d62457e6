package com.gardaria.gourmia.ui.recipes.search

import android.util.Log
import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter
import com.gardaria.gourmia.ui.recipes.models.Header

internal class RecipeHeaderClickListener(val outer: SetAdapterRunnable): RecipesAdapter.RecipeHeaderItemListener
{
    override fun onItemClick(header: Header) {
        outer.outer.activity.recipesApi?.loadRecipe(outer.outer.devices.filterIsInstance<Int>(), header.id, RecipeDetailCallback(this))
        Log.i(outer.outer.activity.TAG, header.image)
    }
}
