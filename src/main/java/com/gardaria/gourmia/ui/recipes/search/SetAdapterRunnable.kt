package com.gardaria.gourmia.ui.recipes.search

import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter

internal class SetAdapterRunnable(val outer: RecipeSearchActivitySendQueryClosure): Runnable
{
    override fun run() {
        outer.activity.recipesAdapter =  RecipesAdapter(outer.activity.applicationContext, RecipeHeaderClickListener(this), outer.activity.searchResultsList)
        outer.activity.resultsView?.adapter = outer.activity.recipesAdapter
    }
}
