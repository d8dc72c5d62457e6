/*
 * Holds the JSON shape of an air purifier schedule for Gson, mapped to the keys type, minute,
 * hour, repeat and state; the setters take the byte fields of CmdScheduleSet.
 */
package com.gardaria.gourmia.api.commands.air_purifier.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.gardaria.syncleolib.utils.ByteUtils;

public class ScheduleModel {
    @SerializedName("type")
    public String type;
  
    @SerializedName("minute")
    public int minutes;
  
    @SerializedName("hour")
    public int hour;
  
    @SerializedName("repeat")
    public boolean[] repeat;
  
    @SerializedName("state")
    @Nullable
    public ScheduleState state;

  @Nullable
  public ScheduleState getState() {
    return state;
  }

  public int getType() {
    // Throws NumberFormatException when type is null or not a decimal integer.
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

  public void setMinutes(byte minutes) {
    this.minutes = minutes;
  }

  public void setRepeat(byte repeat) {
    // Always builds exactly seven entries from bits 0 to 6 of the mask, so bit 7 never reaches the
    // JSON.
    this.repeat = new boolean[7];

    for (int i = 0; i < 7; i++) {
      this.repeat[i] = ByteUtils.getBit(repeat, i);
    }
  }

  public void setHour(byte hour) {
    this.hour = hour;
  }


}
