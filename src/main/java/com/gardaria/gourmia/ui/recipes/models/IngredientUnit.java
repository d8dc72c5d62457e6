/*
 * Wraps the name of one unit an ingredient can be measured in.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class IngredientUnit {
    public String name;
}
