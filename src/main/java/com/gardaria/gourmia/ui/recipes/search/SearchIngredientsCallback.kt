/*
 * Turns the ingredients JSON array into Ingredient objects with their unit names and appends them
 * to the shared list. It then posts IngredientsAdapterRunnable, built with this callback, to the
 * activity's main looper. Parsing runs on the thread OkHttp calls onResponse on, and only the
 * runnable's work moves to the main thread. Failures are only printed.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.os.Handler
import android.util.Log
import com.gardaria.gourmia.ui.recipes.models.Ingredient
import com.gardaria.gourmia.ui.recipes.models.IngredientUnit
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class SearchIngredientsCallback(val activity: RecipeSearchActivity,
                                   val ingredientItems: MutableList<Ingredient>): Callback
{
    override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (response?.isSuccessful == true) {
            val responseStr = response.body()?.string()
            Log.i(activity.TAG, "Response = ${responseStr}")

            val responseJson = JSONObject(responseStr)


            val ingredientsJson = responseJson.getJSONArray("ingredients")

            // until excludes length(), so indices run from 0 to length-1; an empty array adds
            // nothing but the runnable is still posted.
            for (i in 0 until ingredientsJson.length()) {
                // Each element must be a JSON object, or the cast throws ClassCastException.
                val ingredientJson = ingredientsJson.get(i) as JSONObject
                val ingredient = Ingredient()
                ingredient.ingredientId = ingredientJson.getInt("ingredientId")
                ingredient.ingredientName = ingredientJson.getString("ingredientName")

                val ingredientUnitsArray = ingredientJson.getJSONArray("ingredientUnits")
                // The unit names are copied into a plain list first, and each one then becomes an
                // IngredientUnit with only its name set; for example, ["g","cup"] yields two
                // units.
                val unitNames = (0..ingredientUnitsArray.length() - 1).mapTo(ArrayList<String>()) { ingredientUnitsArray.getString(it) }

                ingredient.ingredientUnits = ArrayList<IngredientUnit>()
                for (j in 0 until unitNames.size) {
                    val unit = IngredientUnit()
                    unit.name = unitNames[j]
                    ingredient.ingredientUnits.add(unit)
                }

                ingredientItems.add(ingredient)
            }

            val handler = Handler(activity.mainLooper)

            handler.post(IngredientsAdapterRunnable(this))
        }
    }
}
