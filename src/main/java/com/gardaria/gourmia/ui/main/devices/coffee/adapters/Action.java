/*
 * Plain holder that pairs a numeric id with an action's display text.
 */
package com.gardaria.gourmia.ui.main.devices.coffee.adapters;

public class Action {
    public Action(int id, String action) {
        this.id = id;
        this.action = action;
    }

    public int id;
    public String action;
}
