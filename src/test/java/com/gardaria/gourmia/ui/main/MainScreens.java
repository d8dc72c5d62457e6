package com.gardaria.gourmia.ui.main;

import android.support.v7.widget.RecyclerView;

import com.gardaria.gourmia.R;

import java.util.ArrayList;
import java.util.List;

import static com.gardaria.gourmia.AppScreens.laidOut;
import static com.gardaria.gourmia.AppScreens.text;

/** What the tests of MainActivity's lists share, beyond AppScreens: a list laid out, its titles. */
final class MainScreens {
    private MainScreens() {
    }

    /** A list of the current screen, laid out as a frame would. */
    static RecyclerView list(MainActivity main, int id) {
        return laidOut((RecyclerView) main.findViewById(id));
    }

    /** The titles of a list's rows. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.title));
        return titles;
    }
}
