/*
 * Identifies a device by a numeric type and a vendor name.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class RecipeDevice {
    public int type;
    public String vendor;
}
