/*
 * Fills three string lists from one JSON response and then gives the activity's three spinners
 * adapters over those lists on the main thread. OkHttp calls onResponse off the main thread, so
 * the lists are filled there and only the adapter assignments are posted through a Handler on the
 * activity's main looper. Failures are only printed, and an unsuccessful or null response changes
 * nothing.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.os.Handler
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class SearchConstantsCallback(val activity: RecipeSearchActivity,
val cousinTypeItems: MutableList<String>,
val cookingMethodItems: MutableList<String>,
val tasteItems: MutableList<String>): Callback
{
    override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(call: Call?, response: Response?) {
        // The safe call yields null for a null response, and null == true is false, so that case
        // is skipped too.
        if (response?.isSuccessful == true) {
            val responseStr = response.body()?.string()
            Log.i(activity.TAG, "Response = ${responseStr}")

            val responseJson = JSONObject(responseStr)


            val cousinTypes = responseJson.getJSONArray("cousinTypes")

            // The range is 0 to length-1, so an array of 3 gives indices 0, 1, 2 and an empty
            // array adds nothing; items are appended to what the list already holds.
            for (i in 0..cousinTypes.length() - 1) {
                cousinTypeItems.add(cousinTypes.getString(i))
            }


            val cookingMethods = responseJson.getJSONArray("cookingMethods")

            for (i in 0..cookingMethods.length() - 1) {
                cookingMethodItems.add(cookingMethods.getString(i))
            }


            val taste = responseJson.getJSONArray("taste")

            for (i in 0..taste.length() - 1) {
                tasteItems.add(taste.getString(i))
            }


            val handler = Handler(activity.mainLooper)

            // The null-safe calls skip any spinner the activity has not set.
            handler.post { activity.cousinTypeSpinner?.adapter = SpinnerAdapter(activity.applicationContext, cousinTypeItems); activity.cookingMethodSpinner?.adapter = SpinnerAdapter(activity.applicationContext, cookingMethodItems); activity.tasteSpinner?.adapter = SpinnerAdapter(activity.applicationContext, tasteItems) }


        }
    }
}
