/*
 * Settings for a temperature control: unit, float range, step and default; nothing checks that the
 * default lies within the range.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class Temperature {
    public TempUnit units;
    public Range<Float, Float> range;
    public float step;
    public float defaultValue;

    public Temperature(TempUnit units, Range<Float, Float> range, float step, float defaultValue) {
        this.units = units;
        this.range = range;
        this.step = step;
        this.defaultValue = defaultValue;
    }
}
