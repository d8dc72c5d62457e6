/*
 * Holds one fridge ingredient name as a mutable data-class value.
 */
package com.gardaria.gourmia.ui.main.devices.fridge

data class FridgeItem(var ingredient: String)
