/*
 * Holds one recipe ingredient with its amount, unit, allowed units and optional substitute, and
 * orders ingredients alphabetically by name.
 */
package com.gardaria.gourmia.ui.recipes.models;

import java.util.Comparator;
import java.util.List;

public class Ingredient implements Comparator {
    public int ingredientId;
    public String ingredientName;
    public List<IngredientUnit> ingredientUnits;
    public float ingredientValue;
    public boolean isMainIngredient;
    public Substitute substitute;
    public String unit;

    /**
     * Both arguments must be Ingredient instances with non-null names, or the cast or comparison
     * throws; case is ignored, so "salt" and "Salt" compare equal.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        return ((Ingredient) lhs).ingredientName.compareToIgnoreCase(((Ingredient) rhs).ingredientName);
    }
}
