package com.gardaria.gourmia.ui.recipes.search

internal class IngredientsAdapterRunnable(
        val outer: RecipeSearchActivityOnCreateClosure8
): Runnable
{
    override fun run()
    {
        val adapter = IngredientsAdapter(outer.activity.applicationContext, list = outer.ingredientItems)
        outer.activity.ingredientsAutoComplete?.setAdapter(adapter)
    }
}
