/*
 * Gson-mapped state block of a schedule entry, carrying the mode and on flag under the keys mode
 * and on.
 */
package com.gardaria.gourmia.api.commands.air_purifier.model;

import com.google.gson.annotations.SerializedName;

public class ScheduleState {
  @SerializedName("mode")
  public int mode;

  @SerializedName("on")
  public boolean on;
  
  public int getMode() {
    return mode;
  }
  
  public boolean isOn() {
    return on;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setOn(boolean on) {
    this.on = on;
  }

}
