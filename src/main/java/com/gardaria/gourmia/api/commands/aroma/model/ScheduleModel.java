/*
 * Gson-mapped schedule record for the aroma commands: the JSON keys "type", "minute", "repeat",
 * "hour" and "state" fill the public fields, and the byte setters let a command load the record
 * from raw device values.
 */
package com.gardaria.gourmia.api.commands.aroma.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.gardaria.syncleolib.utils.ByteUtils;

public class ScheduleModel {

    @SerializedName("type")
    public String type;
    @SerializedName("minute")
    public int minutes;
    @SerializedName("repeat")
    public boolean[] repeat;
    @SerializedName("hour")
    public int hour;
    @SerializedName("state")
    @Nullable
    public ScheduleState state;

    @Nullable
    public ScheduleState getState() {
        return state;
    }

    public void setState(@Nullable ScheduleState state) {
        this.state = state;
    }

    /**
     * Parses the string-held type with Integer.parseInt, so a missing or non-numeric "type" throws
     * NumberFormatException.
     */
    public int getType() {
        return Integer.parseInt(type);
    }

    public void setType(int type) {
        this.type = String.valueOf(type);
    }

    public int getMinutes() {
        return minutes;
    }


    public void setMinutes(byte minutes) {
        this.minutes = minutes;
    }

    public boolean[] getRepeat() {
        return repeat;
    }

    /**
     * Expands bits 0 to 6 of the byte, as read by ByteUtils.getBit, into a new seven-element array
     * that replaces any array Gson filled in.
     */
    public void setRepeat(byte repeat) {
        this.repeat = new boolean[7];
        for (int i = 0; i < 7; i++)
            this.repeat[i] = ByteUtils.getBit(repeat, i);
    }

    public int getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }
}
