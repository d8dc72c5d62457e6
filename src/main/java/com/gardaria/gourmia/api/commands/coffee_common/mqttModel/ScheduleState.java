/*
 * Gson-mapped "state" object of a coffee schedule that holds source, strength and cups as plain
 * ints, which CmdScheduleSet copies to and from its single-byte fields.
 */
package com.gardaria.gourmia.api.commands.coffee_common.mqttModel;

import com.google.gson.annotations.SerializedName;

public class ScheduleState {
    @SerializedName("source")
    public int source;

    @SerializedName("strength")
    public int strength;

    @SerializedName("cups")
    public int cups;

    public int getSource() {
        return source;
    }

    public int getStrength() {
        return strength;
    }

    public int getCups() {
        return cups;
    }

    /**
     * Takes a short, so a byte argument arrives sign-extended.
     */
    public void setSource(short source) {
        this.source = source;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public void setCups(int cups) {
        this.cups = cups;
    }
}
