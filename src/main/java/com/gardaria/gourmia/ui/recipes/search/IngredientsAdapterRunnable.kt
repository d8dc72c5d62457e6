/*
 * Builds an IngredientsAdapter from the callback's ingredientItems and attaches it to the
 * activity's ingredient autocomplete field, when that field exists.
 */
package com.gardaria.gourmia.ui.recipes.search

internal class IngredientsAdapterRunnable(
        val callback: SearchIngredientsCallback
): Runnable
{
    override fun run()
    {
        val adapter = IngredientsAdapter(callback.activity.applicationContext, list = callback.ingredientItems)
        callback.activity.ingredientsAutoComplete?.setAdapter(adapter)
    }
}
