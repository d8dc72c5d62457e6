package com.gardaria.gourmia.ui.main.devices.cooker;

import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardaria.gourmia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.laidOut;
import static com.gardaria.gourmia.AppScreens.text;
import static org.junit.Assert.assertEquals;

/** The time and temperature presets the manual screen opens, read from the presets.json asset. */
@RunWith(RobolectricTestRunner.class)
public class CookerPresetsTest {

    private static List<String> rows(RecyclerView list) {
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int id = row.findViewById(R.id.list_item_genre_name) != null ? R.id.list_item_genre_name : R.id.list_item_artist_name;
            rows.add(text(row, id));
        }
        return rows;
    }

    @Test
    public void listsThePresetsGroupedBySection() throws Exception {
        try (CookerScreens s = CookerScreens.start(9)) {
            CookerManualFragment manual = s.openRow(CookerManualFragment.class);
            s.view(R.id.action_time_temp).performClick();
            frame();

            DialogFragment presets = (DialogFragment) manual.getChildFragmentManager().findFragmentByTag("CookerPresetsFragment");
            RecyclerView list = presets.getDialog().findViewById(R.id.rv_presets);
            assertEquals(Arrays.asList("Sous vide", "Pressure cooker"), rows(list));

            list.getChildAt(1).performClick();
            frame();
            assertEquals(Arrays.asList("Sous vide", "Pressure cooker",
                    "Grains and beans", "White rice", "12 min", "Black beans, soaked", "15 min",
                    "Meat and soup", "Beef stew", "35 min", "Chicken soup", "20 min"), rows(list));

            // both groups open on a short list, scrolled through: rows are reused, only section titles bold
            list.getChildAt(0).performClick();
            frame();
            List<String> sections = Arrays.asList("Meat", "Poultry and fish", "Eggs and vegetables", "Grains and beans", "Meat and soup");
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 300);
            for (int step = 0; step < 20; step++) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView row = list.getChildAt(i).findViewById(R.id.list_item_artist_name);
                    if (row == null) continue;
                    String name = row.getText().toString();
                    boolean bold = row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD || row.getPaint().isFakeBoldText();
                    assertEquals(name, sections.contains(name), bold);
                }
                list.scrollBy(0, 60);
            }
        }
    }
}
