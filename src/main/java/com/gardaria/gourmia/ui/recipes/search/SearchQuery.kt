/*
 * Holds the filters for one recipe search as a mutable data class: ingredients, min and max bounds
 * for calories, cooking time and portions, text filter lists, minimum rating, name and category
 * ids.
 */
package com.gardaria.gourmia.ui.recipes.search

import com.gardaria.gourmia.ui.recipes.models.Ingredient

/**
 * Every field has a zero, empty-string or empty-list default, so a query can be built empty and
 * filled in later.
 */
data class SearchQuery (
    var ingredients: List<Ingredient> = listOf(),
    var kcalMin: Int = 0,
    var kcalMax: Int = 0,
    var cookingTimeMin: Int = 0,
    var cookingTimeMax: Int = 0,
    var portionsNumberMin: Int = 0,
    var portionsNumberMax: Int = 0,
    var cousinTypes: List<String> = listOf(),
    var tastes: List<String> = listOf(),
    var ratingMin: Float = 0f,
    var name: String = "",
    var categoryIds: List<Int> = listOf(),
    var cookingMethods: List<String> = listOf()
)
