package com.gardaria.gourmia.ui.recipes.search

import android.app.Activity
import android.content.Intent
import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter
import com.gardaria.gourmia.ui.recipes.models.Header

internal class RecipeHeaderClickListener(val outer: SetAdapterRunnable): RecipesAdapter.RecipeHeaderItemListener
{
    // The recipe opens on the screen that started the search
    override fun onItemClick(header: Header) {
        outer.outer.activity.setResult(Activity.RESULT_OK, Intent().putExtra(RecipeSearchActivity.RECIPE_ID, header.id))
        outer.outer.activity.finish()
    }
}
