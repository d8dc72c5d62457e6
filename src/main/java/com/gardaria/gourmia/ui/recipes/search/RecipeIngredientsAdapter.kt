/*
 * Shows ingredients in a RecyclerView, each row an editable autocomplete field prefilled with the
 * ingredient's name. Rows are inflated in onCreateViewHolder and filled by setItem, which also
 * remembers the bound ingredient. Assigning a new list to ingredients does not notify the view by
 * itself.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.recipes.models.Ingredient

import java.util.ArrayList

class RecipeIngredientsAdapter:
        RecyclerView.Adapter<RecipeIngredientsAdapter.IngredientViewHolder>() {


    var ingredients: List<Ingredient> = ArrayList()

    override fun getItemCount(): Int {
        return ingredients.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IngredientViewHolder {
        // The parent is passed so the row gets its layout params, with attachToRoot false because
        // RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recipe_ingredient_edit, parent, false)
        return IngredientViewHolder(view)
    }

    override fun onBindViewHolder(holder: IngredientViewHolder, position: Int) {
        holder.setItem(ingredients.get(position))
    }

    inner class IngredientViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        var ingredientName: AutoCompleteTextView = itemView.findViewById(R.id.tv_ingredient_name)
        var ingredient: Ingredient? = null

        /**
         * The holder keeps the ingredient so a reused row knows which one it shows; text typed
         * into the field is not written back to it.
         */
        fun setItem(ingredient: Ingredient){
            this.ingredient = ingredient
            ingredientName.setText(ingredient.ingredientName)
        }
    }
}
