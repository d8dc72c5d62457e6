package com.github.pwittchen.reactivewifi;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static final int do_you_want_to_open_location_settings = 0x7F0F00AF;
    public static final int requesting_location_access = 0x7F0F017A;
  }
}
