package com.gardaria.gourmia.ui.recipes;

import android.support.v7.widget.Toolbar;

import com.gardaria.gourmia.ui.recipes.models.Category;
import com.gardaria.gourmia.ui.recipes.models.Header;

public interface RecipesView {
    void setToolbar(Toolbar toolbar);

    void openRecipeCategory(int id, Category category);

    void openRecipeCategories(int id);

    void openRecipe(int id, Header header);

    void sendStartFromRecipe(int deviceId, int s1, int s2, int s3, int s4);
    void sendStartFromRecipe(int deviceId, int s1, int s2);
    void sendStartFromRecipe(int deviceId, int s1);
}
