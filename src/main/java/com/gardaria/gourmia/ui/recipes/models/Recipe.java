/*
 * Full data of one recipe: metadata, device, portions, ingredient list and steps, plus the same
 * id, time and kcal fields that Header holds.
 */
package com.gardaria.gourmia.ui.recipes.models;

import java.util.List;

public class Recipe {
    public String author;
    public int categoryId;
    public int cookingTime;
    public String description;
    public RecipeDevice device;
    public String image;
    public List<Ingredient> ingredients;
    public int kcal;
    public int portions;
    public int recipeId;
    public String recipeName;
    public List<Step> steps;
}
