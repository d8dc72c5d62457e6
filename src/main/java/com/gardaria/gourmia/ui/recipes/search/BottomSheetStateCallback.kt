package com.gardaria.gourmia.ui.recipes.search

import android.support.design.widget.BottomSheetBehavior
import android.view.View

class BottomSheetStateCallback internal constructor(
        internal val showResults: ShowResultsRunnable
        ) : BottomSheetBehavior.BottomSheetCallback()
{
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // React to dragging events
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // React to state change: the toolbar is hidden while the sheet is fully expanded
        when (newState)
        {
            BottomSheetBehavior.STATE_EXPANDED -> showResults.activity.toolbar?.visibility = View.GONE
            else -> showResults.activity.toolbar?.visibility = View.VISIBLE
        }
    }
}
