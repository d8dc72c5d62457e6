/*
 * Alternative ingredient with its own id, name, amount and unit.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class Substitute {
    public int ingredientId;
    public String ingredientName;
    public float ingredientValue;
    public String unit;
}
