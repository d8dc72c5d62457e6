/*
 * Expandable list group with a title whose children are Artist items.
 */
package com.gardaria.gourmia.ui.main.devices.model;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class Genre extends ExpandableGroup<Artist> {
    public Genre(String title, List<Artist> items) {
        super(title, items);
    }
}
