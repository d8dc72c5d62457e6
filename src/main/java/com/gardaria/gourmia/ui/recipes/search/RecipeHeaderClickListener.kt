/*
 * Handles a click on a recipe header in the search results: the header's id goes back to the
 * calling screen under RECIPE_ID with RESULT_OK.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.app.Activity
import android.content.Intent
import com.gardaria.gourmia.ui.recipes.adapters.RecipesAdapter
import com.gardaria.gourmia.ui.recipes.models.Header

internal class RecipeHeaderClickListener(val runnable: SetAdapterRunnable): RecipesAdapter.RecipeHeaderItemListener
{
    // The recipe opens on the screen that started the search
    override fun onItemClick(header: Header) {
        runnable.callback.activity.setResult(Activity.RESULT_OK, Intent().putExtra(RecipeSearchActivity.RECIPE_ID, header.id))
        // setResult runs before finish, so the id is already set when the activity closes.
        runnable.callback.activity.finish()
    }
}
