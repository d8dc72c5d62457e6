package com.gardaria.gourmia.ui.recipes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerCookFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.ui.recipes.RecipeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecipeCookTest {
    @Rule
    public final RecipeScreens screens = new RecipeScreens();

    @Test
    public void startRunsTheRecipeOnTheCookerWhoseProgressScreenLinksBackToIt() throws Exception {
        RecipeFragment recipe = screens.openRecipe("Air fryer classics", "Crispy fries");
        menu(recipe.getView().findViewById(R.id.toolbar), R.id.action_start);

        // the first step with a program: "Fry", program 2 for 15 minutes at 200; recipe 101 at step 0
        awaitFrames("cooking", () -> screens.appliance.mode == 2);
        assertEquals(101 << 4, le(screens.appliance.state.get(4)).getInt());
        assertEquals(15 * 60, screens.appliance.timeSet);
        assertEquals(200, le(screens.appliance.temperature).getShort());

        // Back walks the recipe, its list and the categories back home
        for (int i = 0; i < 3; i++) {
            screens.main.onBackPressed();
            frame();
        }
        // the home row names the recipe the cooker reports
        screens.pressHomeRow("Crispy fries");
        CookerCookFragment progress = screens.screen(CookerCookFragment.class);
        progress.getView().findViewById(R.id.tv_cook_params).performClick();

        RecipeFragment linked = screens.screen(RecipeFragment.class);
        assertTrue(shown(linked.getView()).contains("Golden fries"));
    }

    @Test
    public void progressLinkLoadsTheRecipeAndFlashesTheCookersStep() throws Exception {
        // started on the cooker's panel, now on its second program step: the recipe's third and last step
        screens.appliance.cookRecipe(101 << 4 | 2, 1, 600);
        screens.pressHomeRow("Crispy fries");
        CookerCookFragment progress = screens.screen(CookerCookFragment.class);
        progress.getView().findViewById(R.id.tv_cook_params).performClick();

        // not in the cache: the recipe comes from the server after the screen is shown
        RecipeFragment recipe = screens.screen(RecipeFragment.class);
        awaitFrames("recipe", () -> shown(recipe.getView()).contains("Golden fries"));
        assertEquals(2, ((TabLayout) recipe.getView().findViewById(R.id.tabs)).getTabCount());

        RecyclerView steps = recipe.getView().findViewById(R.id.preparationSteps);
        awaitFrames("flash", () -> color(steps.getLayoutManager().findViewByPosition(2)) == 0xff000000);
        assertEquals("Crisp", text(steps.getLayoutManager().findViewByPosition(2), R.id.tv_description));
    }

    private static int color(View view) {
        Drawable background = view == null ? null : view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
