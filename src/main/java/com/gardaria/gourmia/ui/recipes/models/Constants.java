/*
 * Holds three lists of RealmString values: cookingMethods, cousinTypes and taste.
 */
package com.gardaria.gourmia.ui.recipes.models;

import java.util.List;

public class Constants {
    public List<RealmString> cookingMethods;
    public List<RealmString> cousinTypes;
    public List<RealmString> taste;
}
