package com.gardaria.gourmia.ui.recipes.search

import com.gardaria.gourmia.ui.recipes.models.Ingredient
import com.gardaria.gourmia.ui.recipes.models.Step

data class RecipeQuery (
    val categoryId: Int,
    val image: String,
    val ingredients: List<Ingredient>,
    val steps: List<Step>,
    val cousinTypes: List<String>,
    val tastes: List<String>,
    val name: String,
    val cookingMethods: List<String> = listOf()
)
