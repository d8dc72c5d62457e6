/*
 * Parses the recipesHeaders array into Header objects and swaps them into the activity's result
 * list on the main thread. It then posts SetAdapterRunnable. The main looper runs both posts in
 * order, so the list is replaced before SetAdapterRunnable runs.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.os.Handler
import android.util.Log
import com.gardaria.gourmia.ui.recipes.models.Header
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class SearchResultsCallback(val activity: RecipeSearchActivity,
val devices: List<*>): Callback
{
    override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(call: Call?, response: Response?) {

        if (response?.isSuccessful == true) {
            val responseStr = response.body()?.string()
            Log.i(activity.TAG, "Response = ${responseStr}")

            // get throws JSONException if the key is missing, and the cast fails if the value is
            // not an array.
            val headersJson = JSONObject(responseStr).get("recipesHeaders") as JSONArray

            // Read here, off the main thread; the shown list changes on the main thread only
            val headers: MutableList<Header> = ArrayList()

            for (i in 0..headersJson.length() - 1) {
                val headerJson = headersJson.get(i) as JSONObject
                val header = Header()
                // Every field is required: getInt and getString throw on a missing or mistyped
                // key, which stops the whole response from being applied.
                header.id = headerJson.getInt("id")
                header.categoryId = headerJson.getInt("categoryId")
                header.recipeHeaderName = headerJson.getString("recipeHeaderName")
                header.kcal = headerJson.getInt("kcal")
                header.cookingTime = headerJson.getInt("cookingTime")
                header.image = headerJson.getString("image")

                headers.add(header)
            }

            val handler = Handler(activity.mainLooper)

            // Calling clear and then addAll replaces the contents in place, so the activity keeps
            // the same list object rather than getting a new one.
            handler.post { activity.searchResultsList?.clear(); activity.searchResultsList?.addAll(headers) }
            handler.post(SetAdapterRunnable(this))

            activity.showResults(activity.searchResultsList)
        }
    }

}
