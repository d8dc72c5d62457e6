/*
 * Cooking program with an id, name, temperature settings and timer; the constructor leaves
 * description null.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class Program {
    public int id;
    public String name;
    public String description;
    public Temperature temperature;
    public Timer timer;

    public Program(int id, String name, Temperature temperature, Timer timer) {
        this.id = id;
        this.name = name;
        this.temperature = temperature;
        this.timer = timer;
    }
}
