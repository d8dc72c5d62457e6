/*
 * One cooking step: text, media, device and program, temperature value with its unit, time, and
 * flags for manual and preparation steps.
 */
package com.gardaria.gourmia.ui.recipes.models;

public class Step {
    public String description;
    public RecipeDevice device;
    public int deviceId;
    public String image;
    public boolean manual;
    public boolean preparation;
    public String preparationStepName;
    public String program;
    public String tempUnit;
    public int tempValue;
    public int time;
    public String video;
}
