/*
 * Mutable data holder for a device type, program number, time, temperature and description; each
 * field defaults to zero or empty.
 */
package com.gardaria.gourmia.ui.recipes.models

data class RecipeProgram (
        var deviceType: Int = 0,
        var program: Int = 0,
        var time: Int = 0,
        var temp: Int = 0,
        var description: String = ""
)
