/*
 * Handles the server's reply to an add-recipe request sent through OkHttp. On a successful HTTP
 * response whose JSON "result" is 1, it shows a toast and closes the editor on the UI thread.
 */
package com.gardaria.gourmia.ui.recipes.editor

import android.os.Handler
import android.util.Log
import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class AddRecipeCallback internal constructor(private val activity: RecipeEditorActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (response != null && response.isSuccessful) {
            val responseString = response.body()?.string()
            Log.i(activity.TAG, "Response = $responseString")
            val responseJson = JSONObject(responseString)
            val result = responseJson.getInt("result")
            // Any other result value, and any failed or unsuccessful response, leaves the editor
            // open with no message.
            if (result==1) {
                val mainHandler = Handler(activity.mainLooper)
                mainHandler.post {
                    Toast.makeText(activity, "Recipe added", Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            }
        }
    }
}
