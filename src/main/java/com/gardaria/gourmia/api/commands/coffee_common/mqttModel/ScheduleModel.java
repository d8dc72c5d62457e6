/*
 * Gson-mapped JSON body for coffee schedules. The keys "enable", "name", "hour", "minute",
 * "repeat" and an optional "state" fill the fields, and CmdScheduleSet converts this object to and
 * from its byte record.
 */
package com.gardaria.gourmia.api.commands.coffee_common.mqttModel;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.gardaria.syncleolib.utils.ByteUtils;

public class ScheduleModel {
    @SerializedName("enable")
    public boolean enable;

    @SerializedName("name")
    public String name;

    @SerializedName("hour")
    public int hour;

    @SerializedName("minute")
    public int minutes;

    /**
     * Serialized under "repeat"; getRepeat and setRepeat read and write this array.
     */
    @SerializedName("repeat")
    public boolean[] days;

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

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    /**
     * The byte is sign-extended, so a stored byte above 127 arrives as a negative hour; setMinutes
     * widens its byte the same way.
     */
    public void setHour(byte hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }


    public void setMinutes(byte minutes) {
        this.minutes = minutes;
    }

    public boolean[] getRepeat() {
        return days;
    }

    /**
     * Builds seven booleans from bits 0 to 6 via ByteUtils.getBit; bit 7 is not read here and
     * travels through enable instead.
     */
    public void setRepeat(byte repeat) {
        this.days = new boolean[7];
        for (int i = 0; i < 7; i++)
            this.days[i] = ByteUtils.getBit(repeat, i);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
