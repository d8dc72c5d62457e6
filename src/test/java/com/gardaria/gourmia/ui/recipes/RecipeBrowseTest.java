package com.gardaria.gourmia.ui.recipes;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.PlaceholderFragment;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.current;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.row;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.ui.recipes.RecipeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipeBrowseTest {
    @Rule
    public final RecipeScreens screens = new RecipeScreens();

    @Test
    public void recipesRowLeadsThroughCategoriesAndListToTheRecipeWithStepsVideoAndIngredients() throws Exception {
        screens.pressHomeRow(screens.main.getString(R.string.recipes));
        CategoriesFragment categories = screens.screen(CategoriesFragment.class);
        // the user's cooking devices (a GTA-2800) choose the recipes counted
        awaitFrames("categories", () -> row(categories.getView().findViewById(R.id.categories_list), R.id.tv_name, "Slow cooking") != null);
        RecyclerView categoryList = categories.getView().findViewById(R.id.categories_list);
        assertEquals("1 recipes", text(row(categoryList, R.id.tv_name, "Air fryer classics"), R.id.tv_recipes_count));
        assertEquals("0 recipes", text(row(categoryList, R.id.tv_name, "Slow cooking"), R.id.tv_recipes_count));
        JsonObject request = screens.server.requests.get(0);
        assertEquals("getCategories", request.get("requestType").getAsString());
        assertEquals("[{\"vendor\":\"gourmia\",\"type\":12}]", request.get("userDevices").toString());

        screens.pressRow(categories, R.id.categories_list, R.id.tv_name, "Air fryer classics");
        RecipesFragment recipes = screens.screen(RecipesFragment.class);
        screens.pressRow(recipes, R.id.recipes_list, R.id.tv_name, "Crispy fries");

        RecipeFragment recipe = screens.screen(RecipeFragment.class);
        TabLayout tabs = recipe.getView().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        String description = shown(recipe.getView());
        // 15 + 5 minutes
        assertTrue(description, description.contains("Golden fries\n00:20\n"));
        assertTrue(description, description.contains("1\nCut the potatoes\n2\nFry\n3\nCrisp"));

        RecyclerView steps = recipe.getView().findViewById(R.id.preparationSteps);
        row(steps, R.id.tv_description, "Fry").findViewById(R.id.rl_video).performClick();
        Intent video = shadowOf(screens.main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        assertEquals("http://127.0.0.1:1/fry.mp4", shadowOf((VideoView) player.findViewById(R.id.video_player)).getVideoPath());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        frame();
        RecyclerView ingredients = recipe.getView().findViewById(R.id.ingredients_list);
        awaitFrames("ingredients", () -> ingredients.getChildCount() == 2);
        View oil = row(ingredients, R.id.tv_title, "Oil");
        assertEquals("1.5 tbsp", text(oil, R.id.tv_count) + " " + text(oil, R.id.tv_unit));

        // Back walks back: the recipe list, the categories, home
        screens.main.onBackPressed();
        screens.screen(RecipesFragment.class);
        screens.main.onBackPressed();
        screens.screen(CategoriesFragment.class);
        screens.main.onBackPressed();
        frame();
        assertTrue(current(screens.main) instanceof PlaceholderFragment);
    }
}
