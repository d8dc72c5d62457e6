/*
 * Temperature units with a display letter and conversions between them.
 */
package com.gardaria.gourmia.ui.main.devices.model;

import android.util.Pair;

public enum TempUnit {
    FAHRENHEIT, CELSIUS;

    public String symbol() {
        switch (this) {
            case FAHRENHEIT:
                return "F";
            case CELSIUS:
                return "C";
        }

        return "C";
    }

    public static double convert (double value, TempUnit from, TempUnit to) {
        if (from == to) {
            return value;
        }

        Pair p = Pair.create(from, to);
        if (p.equals(Pair.create(FAHRENHEIT, CELSIUS))) {
            return (value - 32.0) * 5.0 / 9.0;
        } else if (p.equals(Pair.create(CELSIUS, FAHRENHEIT))) {
            return (value * 9.0 / 5.0) + 32.0;
        }

        // Reached only when an argument is null, because two distinct units always match one of
        // the branches above.
        return Double.NaN;
    }

    public static int convertChineseTemperature(int beanTemp) {
        switch (beanTemp) {
            case 90:
                return 200;
            case 140:
                return 290;
            case 190:
                return 380;
        }
        // Other values go through integer arithmetic and are rounded to tens: 100 gives 100*9/5 =
        // 180, plus 32 makes 212, and 21.2 rounds to 21 for a result of 210.
        return (int) ((Math.round((beanTemp*9/5 + 32) / 10.0f)) * 10);
    }
}
