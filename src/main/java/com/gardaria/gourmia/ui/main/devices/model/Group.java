/*
 * Plain holder pairing an integer id with a title.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public class Group {
    public int id;

    public String title;

    public Group(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
