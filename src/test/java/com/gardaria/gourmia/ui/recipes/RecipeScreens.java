package com.gardaria.gourmia.ui.recipes;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.AppScreens;
import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.RecipeCache;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.CookerAppliance;
import com.gardaria.stubs.RecipesServer;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.current;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.freshApp;
import static com.gardaria.gourmia.AppScreens.magics;
import static com.gardaria.gourmia.AppScreens.openWith;
import static com.gardaria.gourmia.AppScreens.row;

/**
 * The recipes server stand-in holding two categories and two recipes, a GTA-2800 (type 12) cooker
 * stand-in stored as the user's device and connected, MainActivity started as the user starts it,
 * and the ways the recipe tests find and press. A test's rule: set up before each test, closed after it.
 */
final class RecipeScreens extends ExternalResource {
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
    CookerAppliance appliance;
    ActivityController<MainActivity> controller;
    MainActivity main;
    /** What ended a thread of the app during the test (on a phone: the app's crash). */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler uncaught;

    /** A fresh app (local endpoints, empty database and recipe cache) with the stand-ins. */
    @Override
    protected void before() throws Exception {
        uncaught = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        freshApp();
        RecipeCache.recipeCache.clear();
        server.load(SEED);
        server.start(0);
        Config.INSTANCE.setRecipesUrl(server.url() + "/recipes");
        Config.INSTANCE.setImageUploadUrl(server.url() + "/images/upload");

        appliance = new CookerAppliance(12, Appliance.unhex("a1b2c3d4e5f7"), Appliance.unhex("00112233445566778899aabbccddeeff"),
                magics()[0], magics()[1]);
        controller = openWith(appliance, DEVICE);
        main = controller.get();
        awaitFrames("connected", () -> appliance.state.containsKey(0x80));
    }

    /** Presses the home list's row of this title. */
    void pressHomeRow(String title) throws Exception {
        awaitFrames("row " + title, () -> row(main.findViewById(R.id.lst_menu_items), R.id.title, title) != null);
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
        Fragment current = current(main);
        if (current instanceof RecipesTabFragment && current.isAdded()) {
            return current.getChildFragmentManager().findFragmentById(R.id.container);
        }
        return current;
    }

    <T extends Fragment> T screen(Class<T> screen) throws Exception {
        awaitFrames(screen.getSimpleName(), () -> screen.isInstance(top()) && top().getView() != null);
        frame();
        return screen.cast(top());
    }

    /** Presses the row of a list whose text view shows this text. */
    void pressRow(Fragment screen, int list, int textId, String text) throws Exception {
        awaitFrames("row " + text, () -> row(screen.getView().findViewById(list), textId, text) != null);
        row(screen.getView().findViewById(list), textId, text).performClick();
        frame();
    }

    /** Presses an item of a toolbar's menu, on the bar or in its overflow, then lets the next frames run. */
    static void menu(Toolbar toolbar, int item) {
        AppScreens.menu(toolbar, item);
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

    @Override
    protected void after() {
        controller.pause().stop().destroy();
        appliance.close();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(uncaught);
    }
}
