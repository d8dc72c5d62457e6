/*
 * Refreshes the results adapter, installs a sheet callback that hides the toolbar while the sheet
 * is expanded, and then expands the bottom sheet.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.support.design.widget.BottomSheetBehavior

internal class ShowResultsRunnable(
        val activity: RecipeSearchActivity
): Runnable
{
    override fun run()
    {
        activity.recipesAdapter?.notifyDataSetChanged()

        activity.bottomSheetBehavior?.setBottomSheetCallback(BottomSheetStateCallback(this))

        activity.bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
