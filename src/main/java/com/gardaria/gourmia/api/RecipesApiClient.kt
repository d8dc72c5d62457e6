/*
 * Builds JSON request bodies for the recipes server and sends them asynchronously through one
 * shared OkHttp client. Each load, search, add or save method assembles its payload with string
 * templates, using Gson to escape free-form values, and passes it to makePostRequest, which POSTs
 * it to the current recipes URL. No method returns a result; the response or failure reaches the
 * caller's Callback.
 */
package com.gardaria.gourmia.api

import android.util.Log

import com.google.gson.Gson
import com.gardaria.gourmia.Config
import com.gardaria.gourmia.ui.recipes.RecipesTabFragment
import com.gardaria.gourmia.ui.recipes.search.RecipeQuery
import com.gardaria.gourmia.ui.recipes.search.SearchQuery

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object RecipesApiClient {

    private val TAG = RecipesApiClient::class.java.simpleName
    /**
     * This is a getter, not a stored value, so each request reads Config.recipesUrl when it is
     * made.
     */
    private val SERVER_URL get() = Config.recipesUrl
    /**
     * The list's toString gives a JSON array of one quoted string, which is inserted directly into
     * the getCategories and getRecipes bodies.
     */
    private val defaultAuthors = listOf("\"GourmiaChief\"")

    private val JSON = MediaType.parse("application/json")

    /**
     * One client serves every request. Connecting, writing and reading each stop after 30 seconds,
     * and the failure goes to the callback's onFailure.
     */
    private var client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    private fun makePostRequest(url: String = SERVER_URL, json: String, callback: Callback) {
        Log.i(TAG, "Request = $json")
        val body = RequestBody.create(JSON, json)
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        // This returns at once. OkHttp then delivers the response or error to the callback on one
        // of its worker threads, so callers must switch threads before touching the UI.
        client.newCall(request).enqueue(callback)
    }

    fun loadCategories(devices: List<Int>, callback: Callback) {
        // Kotlin's List.toString joins these object strings as "[a, b]", which makes a valid JSON
        // array: devices [3, 12] become two objects with type 3 and type 12, and an empty list
        // becomes [].
        val devicesString = devices.map { "{\"vendor\":\"gourmia\", \"type\":$it}" }
        makePostRequest(json = "{\"requestType\":\"getCategories\", \"recipesAuthors\":$defaultAuthors, \"userDevices\":$devicesString}", callback = callback)
    }

    fun loadHeaders(devices: List<Int>, categoryId: Int, callback: Callback) {
        val devicesString = devices.map { "{\"vendor\":\"gourmia\", \"type\":$it}" }
        makePostRequest(json = "{\"requestType\":\"getRecipes\", \"recipesAuthors\":$defaultAuthors, \"categoryId\": [$categoryId], \"userDevices\":$devicesString}", callback = callback)
    }

    fun loadRecipe(devices: List<Int>, recipeId: Int, callback: Callback) {
        val devicesString = devices.map { "{\"vendor\":\"gourmia\", \"type\":$it}" }
        makePostRequest(json = "{\"requestType\":\"getRecipe\", \"recipeId\": $recipeId, \"userDevices\":$devicesString}", callback = callback)
    }

    fun loadIngredients(callback: Callback) {
        makePostRequest(json = "{\"requestType\":\"getIngredients\"}", callback = callback)
    }

    fun loadConstants(devices: List<Int>, callback: Callback) {
        val devicesString = devices.map { "{\"vendor\":\"gourmia\", \"type\":$it}" }
        makePostRequest(json = "{\"requestType\":\"getConstants\", \"userDevices\":$devicesString}", callback = callback)
    }

    fun uploadImage(file: File, callback: Callback) {
        val request = Request.Builder()
                .url(Config.imageUploadUrl)
                .addHeader("Content-Type", "image/jpg")
                .addHeader("Content-Length", file.length().toString())
                .put(RequestBody.create(MediaType.parse("image/jpg"), file))
                .build()
        client.newCall(request).enqueue(callback)
    }

    fun searchRecipes(devices: List<Int>, query: SearchQuery, callback: Callback) {
        val devicesString = devices.map { "{\"vendor\":\"gourmia\", \"type\":$it}" }
        val gson = Gson()
        val cousinTypesString = gson.toJson(query.cousinTypes)
        val tastesString = gson.toJson(query.tastes)
        val ingredientsString = gson.toJson(query.ingredients)
        // Each optional field is added with a trailing comma. ratingMin and name are always added
        // last, which closes the object without a dangling comma.
        var params = "{"
        if (query.ingredients.isNotEmpty()) params += "\"ingredients\": $ingredientsString,"
        if (query.cousinTypes.isNotEmpty()) params += "\"cousinTypes\": $cousinTypesString,"
        if (query.tastes.isNotEmpty()) params += "\"tastes\": $tastesString,"
        if (query.cookingMethods.isNotEmpty()) params += "\"cookingMethods\": ${gson.toJson(query.cookingMethods)},"
        // A cookingTimeMax of 0 leaves this key out.
        if (query.cookingTimeMax != 0) params += "\"cookingTimeMax\": ${query.cookingTimeMax},"
        // For example, with only ingredients ["egg"] set, ratingMin 3 and name "soup", params
        // becomes {"ingredients": ["egg"],"ratingMin":3,"name":"soup"}.
        params += "\"ratingMin\":${query.ratingMin},\"name\":${gson.toJson(query.name)}}"
        var reqJson = "{\"requestType\":\"searchRecipes\", \"userDevices\":$devicesString"
        val categories = query.categoryIds
        // categoryId goes at the top level next to userDevices, not inside params, and is sent
        // only when at least one category is chosen.
        if (categories.isNotEmpty()) reqJson += ", \"categoryId\":${gson.toJson(categories)}"
        reqJson += ", \"params\":$params}"
        makePostRequest(json = reqJson, callback = callback)
    }

    fun addRecipe(recipe: RecipeQuery, callback: Callback) {
        var name = recipe.name
        var categoryId = recipe.categoryId
        var image = recipe.image
        val gson = Gson()
        // Gson escapes the name and image values. categoryId is inserted raw, and the device type
        // and author are fixed in the body.
        val json = "{\"requestType\":\"addRecipe\"," +
                "\"recipeName\": ${gson.toJson(name)}," +
                "\"device\": {\"vendor\":\"gourmia\", \"type\":12},"+
                "\"categoryId\": $categoryId," +
                "\"author\": \"Jordan\"," +
                "\"image\": ${gson.toJson(image)}," +
                "\"cousinTypes\": ${gson.toJson(recipe.cousinTypes)}," +
                "\"tastes\": ${gson.toJson(recipe.tastes)}," +
                "\"cookingMethods\": ${gson.toJson(recipe.cookingMethods)}," +
                "\"steps\": ${gson.toJson(recipe.steps)}," +
                "\"ingredients\": ${gson.toJson(recipe.ingredients)}}"
        makePostRequest(json = json, callback = callback)
        Log.i(RecipesTabFragment.TAG, json)
    }

    fun saveRecipe(recipe: RecipeQuery, callback: Callback) {
        val device = "{\"vendor\":\"gourmia\", \"type\":12}"
        var json = "{\"requestType\":\"editRecipe\", \"userDevices\":[$device]"
        json += "}"
        makePostRequest(json = json, callback = callback)
    }


}
