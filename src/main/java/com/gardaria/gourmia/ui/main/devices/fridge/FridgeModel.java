/*
 * Mutable pair of an integer id and an integer value.
 */
package com.gardaria.gourmia.ui.main.devices.fridge;

public class FridgeModel {
    public int id;
    public int value;
}
