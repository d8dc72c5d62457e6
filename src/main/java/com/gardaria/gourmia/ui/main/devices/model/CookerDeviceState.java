/*
 * Snapshot of a cooker's state, compared by value. equals checks every field except device, so
 * identical readings from two cookers compare equal.
 */
package com.gardaria.gourmia.ui.main.devices.model;

import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public class CookerDeviceState implements DeviceState {
    public DiscoveredDevice device;
    public int mode;
    public int time;
    public long time_start;
    public long time_start_mqtt;
    public float temperature;
    public float temperatureCurrent;
    public int recipe;
    public int alarm;
    public int step;
    public int totalSteps;
    public int cool;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CookerDeviceState that = (CookerDeviceState) o;

        if (mode != that.mode) return false;
        if (time != that.time) return false;
        if (time_start != that.time_start) return false;
        if (time_start_mqtt != that.time_start_mqtt) return false;
        // Floats are compared with !=, so a NaN temperature makes a state unequal even to a
        // field-for-field copy of itself.
        if (temperature != that.temperature) return false;
        if (temperatureCurrent != that.temperatureCurrent) return false;
        if (recipe != that.recipe) return false;
        if (step != that.step) return false;
        if (totalSteps != that.totalSteps) return false;
        if (cool != that.cool) return false;
        return alarm == that.alarm;

    }

    @Override
    public int hashCode() {
        // The hash uses a subset of the fields that equals compares, which keeps equal states at
        // equal hashes. step, totalSteps, cool and temperatureCurrent are left out.
        int result = mode;
        result = 31 * result + time;
        result = 31 * result + (int) (time_start ^ (time_start >>> 32));
        result = 31 * result + (int) (time_start_mqtt ^ (time_start_mqtt >>> 32));
        // The temperature is truncated, so 72.4 and 72.9 both add 72 and their states may collide;
        // equals still tells them apart.
        result = 31 * result + (int) temperature;
        result = 31 * result + recipe;
        result = 31 * result + alarm;
        return result;
    }

    @Override
    public String toString() {
        // Prints only mode, the three times, temperature, recipe and alarm.
        return "CookerDeviceState{" +
                "mode=" + mode +
                ", time=" + time +
                ", time_start=" + time_start +
                ", time_start_mqtt=" + time_start_mqtt +
                ", temperature=" + temperature +
                ", recipe=" + recipe +
                ", alarm=" + alarm +
                '}';
    }
}
