/*
 * Loads the three lists of fixed choices for the recipe editor from one JSON reply and binds each
 * list to its spinner. The string arrays "cousinTypes", "cookingMethods" and "taste" are appended
 * in that order to lists the activity owns. Only after all three are read is a single task posted
 * to the main looper, giving each spinner a SpinnerAdapter over its list.
 */
package com.gardaria.gourmia.ui.recipes.editor

import android.os.Handler
import android.util.Log
import com.gardaria.gourmia.ui.recipes.search.SpinnerAdapter
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class EditorConstantsCallback internal constructor(
        private val activity: RecipeEditorActivity,
        private val cousinTypeItems: MutableList<String>,
        private val cookingMethodItems: MutableList<String>,
        private val tasteItems: MutableList<String>
) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (response != null && response.isSuccessful) {
            val responseString = response.body()?.string()
            Log.i(activity.TAG, "Response = $responseString")
            // There is no JSONException handling here, so a missing array throws out of onResponse
            // on the OkHttp thread. In that case no spinner gets an adapter, even if earlier
            // arrays were already added.
            val responseJson = JSONObject(responseString)
            val cousinTypesJson = responseJson.getJSONArray("cousinTypes")
            for (i in 0 until cousinTypesJson.length()) {
                cousinTypeItems.add(cousinTypesJson.getString(i))
            }
            val cookingMethodsJson = responseJson.getJSONArray("cookingMethods")
            for (i in 0 until cookingMethodsJson.length()) {
                cookingMethodItems.add(cookingMethodsJson.getString(i))
            }
            val tasteJson = responseJson.getJSONArray("taste")
            for (i in 0 until tasteJson.length()) {
                tasteItems.add(tasteJson.getString(i))
            }
            // Views may only be touched on the UI thread
            val mainHandler = Handler(activity.mainLooper)
            // Each spinner is reached with a safe call, so a null spinner is skipped while the
            // others are still set.
            mainHandler.post {
                activity.cousinTypeSpinner?.adapter =
                        SpinnerAdapter(activity.applicationContext,
                                cousinTypeItems)
                activity.cookingMethodSpinner?.adapter =
                        SpinnerAdapter(activity.applicationContext,
                                cookingMethodItems)
                activity.tasteSpinner?.adapter =
                        SpinnerAdapter(activity.applicationContext,
                                tasteItems)
            }
        }
    }
}
