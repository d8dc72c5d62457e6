/*
 * Summary fields of one recipe: ids, cooking time, kcal, image, name and device.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class Header {
    public int categoryId;
    public int cookingTime;
    public RecipeDevice device;
    public int id;
    public String image;
    public int kcal;
    public String recipeHeaderName;
}
