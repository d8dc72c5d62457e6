/*
 * Timer range, step and default value; the int step and default are stored as doubles.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class Timer {
    public Range range;
    public double step;
    public double defaultValue;

    public Timer(Range range, int step, int defaultValue) {
        this.range = range;
        this.step = step;
        this.defaultValue = defaultValue;
    }
}
