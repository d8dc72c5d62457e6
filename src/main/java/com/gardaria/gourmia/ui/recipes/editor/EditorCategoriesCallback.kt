/*
 * Fills the editor's category spinner from a server reply. OkHttp calls onResponse on a background
 * thread, where the JSON "categories" array is parsed into Category objects appended to the list
 * the activity passed in. A CategoriesAdapter over that same list is then set on the spinner
 * through the main looper. Items are appended rather than replaced, so the list keeps whatever it
 * already held plus the new entries.
 */
package com.gardaria.gourmia.ui.recipes.editor

import android.os.Handler
import android.util.Log
import com.gardaria.gourmia.ui.recipes.models.Category
import com.gardaria.gourmia.ui.recipes.search.CategoriesAdapter
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class EditorCategoriesCallback internal constructor(
        private val activity: RecipeEditorActivity,
        private val categoriesItems: MutableList<Category>
) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (response != null && response.isSuccessful) {
            val responseString = response.body()?.string()
            Log.i(activity.TAG, "Response = $responseString")
            // An answer org.json can't read is printed like a failure; the spinner stays empty
            try {
                val categoriesJson = JSONObject(responseString).getJSONArray("categories")
                for (i in 0 until categoriesJson.length()) {
                    // Each element must be an object with all four keys. A missing key throws
                    // JSONException and ends the loop, and items added before it stay in the list.
                    val item = categoriesJson.get(i) as JSONObject
                    val category = Category()
                    category.categoryId = item.getInt("categoryId")
                    category.categoryName = item.getString("categoryName")
                    category.categoryImage = item.getString("categoryImage")
                    category.recipesCount = item.getInt("recipesCount")
                    categoriesItems.add(category)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            // Views may only be touched on the UI thread
            val mainHandler = Handler(activity.mainLooper)
            mainHandler.post {
                val context = activity.applicationContext
                val categoriesAdapter = CategoriesAdapter(context, list = categoriesItems)
                activity.categorySpinner?.adapter = categoriesAdapter
            }
        }
    }
}
