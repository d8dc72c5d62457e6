/*
 * Tea device state, compared by value over all five of its fields.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class TeaDeviceState implements DeviceState {
    public int recipe;
    public int program;
    public int time;
    public int temperature;
    public int process;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TeaDeviceState that = (TeaDeviceState) o;

        if (recipe != that.recipe) return false;
        if (program != that.program) return false;
        if (time != that.time) return false;
        if (temperature != that.temperature) return false;
        return process == that.process;

    }

    @Override
    public int hashCode() {
        // The hash leaves out time and temperature. Equal states still hash alike, while states
        // that differ only in those two fields collide.
        int result = recipe;
        result = 31 * result + program;
        result = 31 * result + process;
        return result;
    }
}
