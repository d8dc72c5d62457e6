/*
 * Shared static HashMap of recipes keyed by integer, readable and writable from anywhere.
 */
package com.gardaria.gourmia.api;

import com.gardaria.gourmia.ui.recipes.models.Recipe;

import java.util.HashMap;
import java.util.Map;

public class RecipeCache {
    public static Map<Integer, Recipe> recipeCache = new HashMap<>();
}
