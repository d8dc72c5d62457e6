/*
 * Wraps a single string in an object; the no-argument constructor leaves it null.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class RealmString {
    private String val;

    public RealmString () {
    }

    public RealmString (String val) {
        this.val = val;
    }
}
