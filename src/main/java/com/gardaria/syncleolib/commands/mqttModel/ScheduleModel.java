/*
 * Holds one schedule entry for Gson, with the JSON keys hour, minute, state, type and repeat
 * mapped onto public fields. The setters fill it from raw bytes: the type is stored as text, and a
 * repeat byte becomes seven flags.
 */
package com.gardaria.syncleolib.commands.mqttModel;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.gardaria.syncleolib.utils.ByteUtils;

public class ScheduleModel {
    @SerializedName("hour")
    public int hour;
    @SerializedName("minute")
    public int minutes;
    @Nullable
    @SerializedName("state")
    public ScheduleState state;
    @SerializedName("type")
    public String type;
    @SerializedName("repeat")
    public boolean[] repeat;

    @Nullable
    public ScheduleState getState() {
        return state;
    }

    /**
     * Parses the text that setType stored back into an int, so a null or non-numeric type makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getType() {
        return Integer.parseInt(type);
    }

    public int getMinutes() {
        return minutes;
    }

    public boolean[] getRepeat() {
        return repeat;
    }

    public int getHour() {
        return hour;
    }

    public void setState(@Nullable ScheduleState state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = String.valueOf(type);
    }

    /**
     * The byte widens with its sign, so a raw 0xC8 is stored as -56, not 200.
     */
    public void setMinutes(byte minutes) {
        this.minutes = minutes;
    }

    public void setRepeat(byte repeat) {
        // Each call builds a new seven-entry array, and entry i takes ByteUtils.getBit of the byte
        // at index i.
        this.repeat = new boolean[7];
        for (int i = 0; i < 7; i++) {
            this.repeat[i] = ByteUtils.getBit(repeat, i);
        }
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }
}
