package com.gardaria.gourmia.ui.main.devices.model;

import org.junit.Test;

import static org.junit.Assert.assertNotEquals;

/** A cooker's state compares by every value the cooker reports. */
public class CookerDeviceStateTest {

    @Test
    public void statesDifferingInCurrentTemperatureStepsOrCoolingDiffer() {
        CookerDeviceState before = new CookerDeviceState();
        CookerDeviceState after = new CookerDeviceState();
        after.temperatureCurrent = 54.5f;
        assertNotEquals("current temperature", before, after);
        after.temperatureCurrent = 0;
        after.step = 2;
        assertNotEquals("step", before, after);
        after.step = 0;
        after.totalSteps = 3;
        assertNotEquals("total steps", before, after);
        after.totalSteps = 0;
        after.cool = 1;
        assertNotEquals("cooling", before, after);
    }
}
