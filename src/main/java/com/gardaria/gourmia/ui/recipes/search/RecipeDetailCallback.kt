package com.gardaria.gourmia.ui.recipes.search

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RecipeDetailCallback internal constructor(internal val outer: RecipeHeaderClickListener): Callback
{
    override fun onFailure(recipeCall: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(recipeCall: Call?, recipeResponse: Response?) {
        if (recipeResponse?.isSuccessful == true) {
            val recipeResponseStr = recipeResponse.body()?.string()
            Log.i(outer.outer.outer.activity.TAG, "Response = ${recipeResponseStr}")
        }
    }
}
