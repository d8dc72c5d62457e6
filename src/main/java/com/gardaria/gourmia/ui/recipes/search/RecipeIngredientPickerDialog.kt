/*
 * Builds an alert dialog whose view holds a vertical recycler list for ingredients, and starts
 * loading ingredients from the recipes API as soon as the builder is constructed. The request's
 * callbacks run off the main thread: failure prints the stack trace, and a successful reply has
 * its body text logged.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.app.AlertDialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater

import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.RecipesApiClient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RecipeIngredientPickerDialog(context: Context) : AlertDialog.Builder(context) {

  val TAG: String = RecipeIngredientPickerDialog::class.java.simpleName
  var recipesApi: RecipesApiClient? = null

  init {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val dialogView = inflater.inflate(R.layout.dialog_ingredient_picker, null)
    setView(dialogView)

    val recyclerView = dialogView.findViewById(R.id.ingredients_view) as RecyclerView
    recyclerView.layoutManager = LinearLayoutManager(context)
    recyclerView.setHasFixedSize(true)


    // RecipesApiClient is an object, so this holds its single shared instance.
    recipesApi = RecipesApiClient
    recipesApi?.loadIngredients(object : Callback {
      override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
      }

      override fun onResponse(call: Call?, response: Response?) {
        if (response != null && response.isSuccessful) {
          // Reading the body as a string consumes it, so it can be read only once per response.
          val responseData = response.body()?.string()
          Log.i(TAG, "Response = $responseData")
        }
      }

    })

  }

}
