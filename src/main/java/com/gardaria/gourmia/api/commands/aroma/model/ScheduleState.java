/*
 * Gson-mapped lighting state nested under a schedule's "state" key, whose byte and int setters
 * turn device flag values into booleans.
 */
package com.gardaria.gourmia.api.commands.aroma.model;

import com.google.gson.annotations.SerializedName;

public class ScheduleState {
    @SerializedName("on")
    public boolean on;

    @SerializedName("wakeup")
    public boolean wakeup;

    @SerializedName("hue")
    public short hue;

    @SerializedName("dim")
    public int dim;

    @SerializedName("ambiance")
    public boolean ambiance;

    public boolean isOn() {
        return on;
    }

    public boolean isWakeup() {
        return wakeup;
    }

    public short getHue() {
        return hue;
    }

    public int getDim() {
        return dim;
    }

    public boolean getAmbiance() {
        return ambiance;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * Only the exact value 1 yields true; 0, 2 or any other byte yields false.
     */
    public void setWakeup(byte wakeup) {
        this.wakeup = (wakeup == 1);
    }

    public void setHue(short hue) {
        this.hue = hue;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Same rule as setWakeup: ambiance becomes true only when the argument equals 1.
     */
    public void setAmbiance(int ambiance) {
        this.ambiance = (ambiance == 1);
    }

}
