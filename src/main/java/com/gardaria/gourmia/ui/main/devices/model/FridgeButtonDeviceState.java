/*
 * Fridge button and LED state. equals and hashCode look only at button and led, so states that
 * differ only in button1 to button4 compare equal.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class FridgeButtonDeviceState implements DeviceState {
    public int button;
    public int button1;
    public int button2;
    public int button3;
    public int button4;
    public int led;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FridgeButtonDeviceState that = (FridgeButtonDeviceState) o;

        if (button != that.button) return false;
        return led == that.led;

    }

    @Override
    public int hashCode() {
        int result = button;
        result = 31 * result + led;
        return result;
    }
}
