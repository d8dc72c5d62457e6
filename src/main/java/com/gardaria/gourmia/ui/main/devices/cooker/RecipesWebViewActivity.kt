package com.gardaria.gourmia.ui.main.devices.cooker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.webkit.WebView
import com.gardaria.gourmia.ui.recipes.models.Recipe
import com.google.gson.Gson

/**
 * Shows a recipe (the JSON object of the recipes server) as a page in a WebView.
 */
class RecipesWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recipe = Gson().fromJson(intent.getStringExtra(EXTRA_RECIPE), Recipe::class.java) ?: Recipe()
        title = recipe.recipeName

        val html = StringBuilder("<html><body>")
        html.append("<h2>").append(TextUtils.htmlEncode(recipe.recipeName ?: "")).append("</h2>")
        if (recipe.image != null) html.append("<img style=\"width:100%\" src=\"").append(TextUtils.htmlEncode(recipe.image)).append("\"/>")
        html.append("<p>").append(TextUtils.htmlEncode(recipe.description ?: "")).append("</p><ul>")
        recipe.ingredients?.forEach {
            html.append("<li>").append(TextUtils.htmlEncode("${it.ingredientName} ${it.ingredientValue} ${it.unit ?: ""}")).append("</li>")
        }
        html.append("</ul><ol>")
        recipe.steps?.forEach { html.append("<li>").append(TextUtils.htmlEncode(it.description ?: "")).append("</li>") }
        html.append("</ol></body></html>")

        val webView = WebView(this)
        setContentView(webView)
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null)
    }

    companion object {
        private const val EXTRA_RECIPE = "RECIPE_JSON"

        fun start(context: Context?, recipeJson: String) {
            context?.startActivity(Intent(context, RecipesWebViewActivity::class.java).putExtra(EXTRA_RECIPE, recipeJson))
        }
    }
}
