/*
 * Builds a RecipesAdapter over the activity's searchResultsList, keeps it on the activity and
 * shows it in resultsView.
 */
package com.gardaria.gourmia.ui.recipes.search

import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter

internal class SetAdapterRunnable(val callback: SearchResultsCallback): Runnable
{
    override fun run() {
        // Passing this lets the click listener reach the activity through callback.
        callback.activity.recipesAdapter =  RecipesAdapter(callback.activity.applicationContext, RecipeHeaderClickListener(this), callback.activity.searchResultsList)
        callback.activity.resultsView?.adapter = callback.activity.recipesAdapter
    }
}
