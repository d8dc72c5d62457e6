/*
 * Snapshot of a coffee device's state, compared by value over all its fields, including the device
 * and the schedule list.
 */
package com.gardaria.gourmia.ui.main.devices.model;

import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleSet;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

import java.util.ArrayList;
import java.util.List;

public class CoffeeDeviceState implements DeviceState {
    public DiscoveredDevice device;
    public int coffeeType;
    public int program;
    public int process;
    public int ready;
    public List<CmdScheduleSet> scheduleItems = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoffeeDeviceState that = (CoffeeDeviceState) o;

        if (coffeeType != that.coffeeType) return false;
        if (program != that.program) return false;
        if (process != that.process) return false;
        if (ready != that.ready) return false;
        // device must be non-null on this object, because equals is called on it; hashCode has the
        // same requirement.
        if (!device.equals(that.device)) return false;
        // The schedules compare as lists, element by element in order, using CmdScheduleSet's own
        // equals.
        return scheduleItems != null ? scheduleItems.equals(that.scheduleItems) : that.scheduleItems == null;

    }

    @Override
    public int hashCode() {
        int result = device.hashCode();
        result = 31 * result + coffeeType;
        result = 31 * result + program;
        result = 31 * result + process;
        result = 31 * result + ready;
        result = 31 * result + (scheduleItems != null ? scheduleItems.hashCode() : 0);
        return result;
    }
}
