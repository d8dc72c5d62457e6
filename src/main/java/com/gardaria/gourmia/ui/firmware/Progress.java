/*
 * Holds completed and total unit counts as floats and reports their ratio, or zero while the total
 * is zero.
 */
package com.gardaria.gourmia.ui.firmware;

public class Progress {
    public float completedUnitCount = 0;
    public float totalUnitCount = 0;

    public float fractionCompleted() {
        float fraction = 0;

        if (totalUnitCount != 0) {
            fraction = completedUnitCount / totalUnitCount;
        }

        return fraction;
    }
}
