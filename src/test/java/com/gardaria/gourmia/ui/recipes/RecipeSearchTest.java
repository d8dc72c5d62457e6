package com.gardaria.gourmia.ui.recipes;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.RecipesApiClient;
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
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.row;
import static com.gardaria.gourmia.ui.recipes.RecipeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private JsonObject last(String requestType) {
        JsonObject found = null;
        for (JsonObject request : screens.server.requests) {
            if (request.get("requestType").getAsString().equals(requestType)) found = request;
        }
        return found;
    }
}
