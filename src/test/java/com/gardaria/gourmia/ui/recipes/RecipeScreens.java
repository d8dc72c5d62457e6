package com.gardaria.gourmia.ui.recipes;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.LocalEndpoints;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.RecipeCache;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.CookerAppliance;
import com.gardaria.stubs.RecipesServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipes server stand-in holding two categories and two recipes, a GTA-2800 (type 12) cooker
 * stand-in stored as the user's device and connected, MainActivity started as the user starts it,
 * and the ways the recipe tests wait, find and press.
 */
final class RecipeScreens implements AutoCloseable {
    static final String SEED = """
            {"categories": [
               {"categoryId": 1, "categoryName": "Air fryer classics", "categoryImage": ""},
               {"categoryId": 2, "categoryName": "Slow cooking", "categoryImage": ""}],
             "ingredients": [
               {"ingredientId": 1, "ingredientName": "Potato", "ingredientUnits": ["g", "pcs"]},
               {"ingredientId": 2, "ingredientName": "Oil", "ingredientUnits": ["ml", "tbsp"]}],
             "cousinTypes": ["American", "Italian"], "cookingMethods": ["Frying", "Baking"], "tastes": ["Salty", "Sweet"],
             "recipes": [
               {"recipeId": 101, "recipeName": "Crispy fries", "categoryId": 1, "description": "Golden fries",
                "device": {"type": 12, "vendor": "gourmia"}, "cousinTypes": ["American"], "tastes": ["Salty"],
                "cookingMethods": ["Frying"], "rating": 4,
                "ingredients": [{"ingredientId": 1, "ingredientName": "Potato", "ingredientValue": 500, "unit": "g"},
                                {"ingredientId": 2, "ingredientName": "Oil", "ingredientValue": 1.5, "unit": "tbsp"}],
                "steps": [{"description": "Cut the potatoes"},
                          {"description": "Fry", "device": {"type": 12}, "program": "2", "time": 15, "tempValue": 200,
                           "video": "http://127.0.0.1:1/fry.mp4"},
                          {"description": "Crisp", "device": {"type": 12}, "program": "1", "time": 5, "tempValue": 180}]},
               {"recipeId": 102, "recipeName": "Beef stew", "categoryId": 2, "description": "Slow stew",
                "device": {"type": 21, "vendor": "gourmia"}, "cousinTypes": ["Italian"], "tastes": ["Salty"],
                "cookingMethods": ["Baking"],
                "ingredients": [{"ingredientId": 2, "ingredientName": "Oil", "ingredientValue": 2, "unit": "tbsp"}],
                "steps": [{"description": "Stew", "device": {"type": 21}, "program": "3", "time": 120, "tempValue": 90}]}]}
            """;
    static final String DEVICE = "Kitchen fryer";

    final RecipesServer server = new RecipesServer();
    final CookerAppliance appliance;
    final ActivityController<MainActivity> controller;
    final MainActivity main;

    /** A fresh app (local endpoints, empty database and recipe cache) with the stand-ins. */
    RecipeScreens() throws Exception {
        LocalEndpoints.use();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DeviceManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        RecipeCache.recipeCache.clear();
        server.load(SEED);
        server.start(0);
        Config.INSTANCE.setRecipesUrl(server.url() + "/recipes");
        Config.INSTANCE.setImageUploadUrl(server.url() + "/images/upload");

        appliance = new CookerAppliance(12, Appliance.unhex("a1b2c3d4e5f7"), Appliance.unhex("00112233445566778899aabbccddeeff"),
                Config.INSTANCE.getGormiaVendor().magics.discover, Config.INSTANCE.getGormiaVendor().magics.iamhere);
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        UserDevice device = new UserDevice(Appliance.hex(appliance.mac), appliance.token, 12);
        device.setTitle(DEVICE);
        device.setDeviceVendor("Gourmia");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUserDevice(device);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        await("connected", () -> appliance.state.containsKey(0x80));
    }

    /** Presses the home list's row of this title. */
    void pressHomeRow(String title) throws Exception {
        await("row " + title, () -> row(main.findViewById(R.id.lst_menu_items), R.id.title, title) != null);
        row(main.findViewById(R.id.lst_menu_items), R.id.title, title).performClick();
        frame();
    }

    /** Home → recipes row → category → recipe: the recipe screen. */
    RecipeFragment openRecipe(String category, String recipe) throws Exception {
        pressHomeRow(main.getString(R.string.recipes));
        pressRow(screen(CategoriesFragment.class), R.id.categories_list, R.id.tv_name, category);
        pressRow(screen(RecipesFragment.class), R.id.recipes_list, R.id.tv_name, recipe);
        return screen(RecipeFragment.class);
    }

    /** The recipes screen on top: the child screen of the RecipesTabFragment the container shows. */
    Fragment top() {
        Fragment current = main.getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof RecipesTabFragment && current.isAdded()) {
            return current.getChildFragmentManager().findFragmentById(R.id.container);
        }
        return current;
    }

    <T extends Fragment> T screen(Class<T> screen) throws Exception {
        await(screen.getSimpleName(), () -> screen.isInstance(top()) && top().getView() != null);
        frame();
        return screen.cast(top());
    }

    /** Presses the row of a list whose text view shows this text. */
    void pressRow(Fragment screen, int list, int textId, String text) throws Exception {
        await("row " + text, () -> row(screen.getView().findViewById(list), textId, text) != null);
        row(screen.getView().findViewById(list), textId, text).performClick();
        frame();
    }

    static View row(RecyclerView list, int textId, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView view = row.findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) return row;
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Presses an item of a toolbar's menu, on the bar or in its overflow. */
    static void menu(Toolbar toolbar, int item) {
        View button = toolbar.findViewById(item);
        if (button != null) {
            button.performClick();
        } else {
            toolbar.getMenu().performIdentifierAction(item, 0);
        }
        frame();
    }

    static Toolbar toolbar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Every text shown under this view, one a line. */
    static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Lets the main looper run what is due and the next frames (layout, posted callbacks). */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            frame();
            if (condition.call()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        appliance.close();
        server.stop();
    }
}
