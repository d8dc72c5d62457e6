package com.gardaria.gourmia.ui.recipes;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.RecipesApiClient;
import com.gardaria.gourmia.ui.recipes.editor.RecipeEditorActivity;
import com.gardaria.gourmia.ui.recipes.search.RecipeSearchActivity;
import com.gardaria.gourmia.ui.recipes.search.SearchQuery;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.freePort;
import static com.gardaria.gourmia.AppScreens.row;
import static com.gardaria.gourmia.ui.recipes.RecipeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipeSearchTest {
    @Rule
    public final RecipeScreens screens = new RecipeScreens();

    @Test
    public void searchSendsTheWholeFormAndTheResultOpensItsRecipe() throws Exception {
        screens.pressHomeRow(screens.main.getString(R.string.recipes));
        CategoriesFragment categories = screens.screen(CategoriesFragment.class);
        menu(categories.getView().findViewById(R.id.toolbar), R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(screens.main).getNextStartedActivityForResult();
        RecipeSearchActivity search = Robolectric.buildActivity(RecipeSearchActivity.class, started.intent).setup().get();

        Spinner category = search.findViewById(R.id.sp_category);
        Spinner cuisine = search.findViewById(R.id.sp_cousin_type);
        Spinner method = search.findViewById(R.id.sp_cooking_method);
        MultiAutoCompleteTextView ingredients = search.findViewById(R.id.mactv_ingredients);
        awaitFrames("form", () -> category.getCount() == 2 && cuisine.getCount() == 2 && method.getCount() == 2
                && ingredients.getAdapter() != null);
        frame();
        ((EditText) search.findViewById(R.id.et_recipe_name)).setText("stew");
        search.findViewById(R.id.action_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(2, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        category.setSelection(1);
        cuisine.setSelection(1);
        method.setSelection(1);
        ingredients.setText("Oil, ");
        frame();
        // the category spinner shows names
        assertEquals("Slow cooking", ((TextView) category.getSelectedView().findViewById(R.id.tv_ingredient_name)).getText().toString());

        menu(search.findViewById(R.id.toolbar), R.id.action_find);
        RecyclerView results = search.findViewById(R.id.rv_results);
        awaitFrames("results", () -> row(results, R.id.tv_name, "Beef stew") != null);
        assertEquals(1, results.getAdapter().getItemCount());
        JsonObject request = last("searchRecipes");
        assertEquals("[2]", request.get("categoryId").toString());
        JsonObject params = request.getAsJsonObject("params");
        assertEquals("\"stew\"", params.get("name").toString());
        assertEquals(9000, params.get("cookingTimeMax").getAsInt());
        assertEquals("[\"Italian\"]", params.get("cousinTypes").toString());
        assertEquals("[\"Baking\"]", params.get("cookingMethods").toString());
        assertEquals("[\"Salty\"]", params.get("tastes").toString());
        assertEquals(2, params.getAsJsonArray("ingredients").get(0).getAsJsonObject().get("ingredientId").getAsInt());

        row(results, R.id.tv_name, "Beef stew").performClick();
        assertTrue(search.isFinishing());
        shadowOf(screens.main).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        RecipeFragment recipe = screens.screen(RecipeFragment.class);
        awaitFrames("recipe", () -> shown(recipe.getView()).contains("Slow stew"));
    }

    @Test
    public void filtersNotChosenAreNotSent() throws Exception {
        RecipesApiClient.INSTANCE.searchRecipes(Collections.emptyList(), new SearchQuery(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        awaitFrames("request", () -> last("searchRecipes") != null);
        JsonObject request = last("searchRecipes");
        assertFalse(request.has("categoryId"));
        // no time chosen is no limit, not a limit of 0
        assertEquals("{\"ratingMin\":0.0,\"name\":\"\"}", request.get("params").toString());
    }

    @Test
    public void findBeforeTheConstantsCameSearchesWithoutThem() throws Exception {
        CategoriesFragment categories = categories();
        // the recipes server out of reach while the search opens: its categories and constants fail
        String url = Config.INSTANCE.getRecipesUrl();
        Config.INSTANCE.setRecipesUrl("http://127.0.0.1:" + freePort() + "/recipes");
        RecipeSearchActivity search = openSearch(categories);
        Config.INSTANCE.setRecipesUrl(url);
        ((EditText) search.findViewById(R.id.et_recipe_name)).setText("stew");

        menu(search.findViewById(R.id.toolbar), R.id.action_find);
        awaitFrames("results", () -> row(search.findViewById(R.id.rv_results), R.id.tv_name, "Beef stew") != null);
        assertEquals("{\"ratingMin\":0.0,\"name\":\"stew\"}", last("searchRecipes").get("params").toString());
    }

    @Test
    public void aCategoryAnsweredWithoutItsImageBreaksNeitherForm() throws Exception {
        screens.server.load("{\"categories\": [{\"categoryId\": 3, \"categoryName\": \"Drinks\"}]}");
        CategoriesFragment categories = categories();
        RecipeSearchActivity search = openSearch(categories);
        awaitFrames("search form", () -> ((Spinner) search.findViewById(R.id.sp_cooking_method)).getCount() == 2);
        menu(categories.getView().findViewById(R.id.toolbar), R.id.action_add_recipe);
        RecipeEditorActivity editor = Robolectric.buildActivity(RecipeEditorActivity.class,
                shadowOf(screens.main).getNextStartedActivity()).setup().get();
        awaitFrames("editor form", () -> ((Spinner) editor.findViewById(R.id.sp_cooking_method)).getCount() == 2);

        awaitFrames("categories asked", () -> screens.server.requests.stream()
                .filter(request -> request.get("requestType").getAsString().equals("getCategories")).count() == 3);
        Thread.sleep(300);
        frame();
        assertEquals(Collections.emptyList(), screens.crashes);
    }

    @Test
    public void aSecondSearchChangesTheShownResultsOnTheMainThreadOnly() throws Exception {
        RecipeSearchActivity search = openSearch(categories());
        Spinner category = search.findViewById(R.id.sp_category);
        Spinner cuisine = search.findViewById(R.id.sp_cousin_type);
        Spinner method = search.findViewById(R.id.sp_cooking_method);
        awaitFrames("form", () -> category.getCount() == 2 && cuisine.getCount() == 2 && method.getCount() == 2);
        frame();
        AtomicReference<String> offMain = new AtomicReference<>();
        search.setSearchResultsList(mainThreadOnly(offMain));

        menu(search.findViewById(R.id.toolbar), R.id.action_find);
        RecyclerView results = search.findViewById(R.id.rv_results);
        awaitFrames("results", () -> row(results, R.id.tv_name, "Crispy fries") != null);
        category.setSelection(1);
        cuisine.setSelection(1);
        method.setSelection(1);
        frame();
        menu(search.findViewById(R.id.toolbar), R.id.action_find);
        awaitFrames("new results", () -> row(results, R.id.tv_name, "Beef stew") != null);
        assertNull(offMain.get());
    }

    /** Home → recipes row: the categories. */
    private CategoriesFragment categories() throws Exception {
        screens.pressHomeRow(screens.main.getString(R.string.recipes));
        return screens.screen(CategoriesFragment.class);
    }

    /** Opens the search from the categories' toolbar, as the user does. */
    private RecipeSearchActivity openSearch(CategoriesFragment categories) {
        menu(categories.getView().findViewById(R.id.toolbar), R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(screens.main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(RecipeSearchActivity.class, started.intent).setup().get();
    }

    /** A list that notes the thread of a change made to it off the main thread. */
    private static <T> ArrayList<T> mainThreadOnly(AtomicReference<String> offMain) {
        return new ArrayList<T>() {
            private void check() {
                if (Looper.myLooper() != Looper.getMainLooper()) offMain.set(Thread.currentThread().getName());
            }

            @Override
            public boolean add(T item) {
                check();
                return super.add(item);
            }

            @Override
            public boolean addAll(Collection<? extends T> items) {
                check();
                return super.addAll(items);
            }

            @Override
            public void clear() {
                check();
                super.clear();
            }
        };
    }

    private JsonObject last(String requestType) {
        JsonObject found = null;
        for (JsonObject request : screens.server.requests) {
            if (request.get("requestType").getAsString().equals(requestType)) found = request;
        }
        return found;
    }
}
