/*
 * Low and high bounds of independent types, fixed at construction; their order is not checked.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class Range<L, H>{
    private L low;
    private H high;

    public Range(L low, H high) {
        this.low = low;
        this.high = high;
    }

    public L getLow() {
        return low;
    }

    public H getHigh() {
        return high;
    }
}
