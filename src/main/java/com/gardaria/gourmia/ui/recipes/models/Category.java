/*
 * Holds one recipe category's id, image, name and count of recipes.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class Category {
    public int categoryId;
    public String categoryImage;
    public String categoryName;
    public int recipesCount;
}
