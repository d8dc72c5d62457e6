/*
 * Declares the callbacks a recipes screen provides: installing a toolbar, opening the category
 * list, one category or one recipe for a device class, and starting cooking from a recipe with one
 * of three parameter sets.
 */
package com.gardaria.gourmia.ui.recipes;

import android.support.v7.widget.Toolbar;

import com.gardaria.gourmia.ui.recipes.models.Category;
import com.gardaria.gourmia.ui.recipes.models.Header;

public interface RecipesView {
    void setToolbar(Toolbar toolbar);

    void openRecipeCategory(int deviceClass, Category category);

    void openRecipeCategories(int deviceClass);

    void openRecipe(int deviceClass, Header header);

    void sendStartFromRecipe(int recipeId, int deviceType, int program, int cookingTime, int temperature);
    void sendStartFromRecipe(int recipeId, int cookingTime, int temperature);
    void sendStartFromRecipe(int recipeId, int strength);
}
