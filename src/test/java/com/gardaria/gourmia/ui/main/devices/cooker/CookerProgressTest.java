package com.gardaria.gourmia.ui.main.devices.cooker;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.RecipeCache;
import com.gardaria.gourmia.ui.recipes.RecipesTabFragment;
import com.gardaria.stubs.RecipesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The progress screen while the cooker cooks, as MainActivity switches to it. */
@RunWith(RobolectricTestRunner.class)
public class CookerProgressTest {

    @Test
    public void showsModeReachingPressureThenTheCountdown() throws Exception {
        try (CookerScreens s = CookerScreens.start(10)) {
            s.appliance.heatUpMs = Long.MAX_VALUE; // heats until the screen has been seen heating
            s.openRow(CookerManualFragment.class);
            s.menu(R.id.action_cook); // rice, 12 min

            s.screen(CookerCookFragment.class);
            assertEquals("Rice", s.text(R.id.tv_cook_params));
            awaitFrames("reaching", () -> s.text(R.id.tv_time).equals("Reaching pressure…"));
            s.appliance.heatUpMs = 0;
            awaitFrames("countdown", () -> s.text(R.id.tv_time).matches("1[12]:[0-5]\\d"));
            assertEquals("Pressure is reached", s.text(R.id.tv_confirm_text));
        }
    }

    @Test
    public void sousVideShowsSetAndCurrentTemperature() throws Exception {
        try (CookerScreens s = CookerScreens.start(9)) {
            s.appliance.heatUpMs = Long.MAX_VALUE; // heats until the screen has been seen heating
            s.openRow(CookerManualFragment.class); // vegetables, 183 °F
            s.menu(R.id.action_cook);

            s.screen(CookerCookFragment.class);
            awaitFrames("heating", () -> s.text(R.id.tv_temperature_current).equals("68°F"));
            assertEquals("183°F", s.text(R.id.tv_cook_params));
            s.appliance.heatUpMs = 0;
            awaitFrames("reached", () -> s.text(R.id.tv_temperature_current).equals("183°F"));
        }
    }

    @Test
    public void alarmShowsAndItsButtonClearsIt() throws Exception {
        try (CookerScreens s = CookerScreens.start(21)) {
            s.openRow(CookerManualFragment.class);
            s.menu(R.id.action_cook);
            s.screen(CookerCookFragment.class);

            awaitFrames("alarm", () -> s.view(R.id.ll_confirm).getVisibility() == View.VISIBLE);
            assertEquals("Temperature is reached", s.text(R.id.tv_confirm_text));
            s.view(R.id.btn_confirm).performClick();
            assertEquals(0, s.received(5)[0]);
            awaitFrames("cleared", () -> s.view(R.id.ll_confirm).getVisibility() == View.GONE);
        }
    }

    @Test
    public void recipeCookOpensItsRecipe() throws Exception {
        RecipesServer recipes = new RecipesServer();
        recipes.load("{\"recipes\": [{\"recipeId\": 42, \"recipeName\": \"Wings with honey\", \"categoryId\": 1,"
                + " \"description\": \"Crisp wings\", \"device\": {\"type\": 12, \"vendor\": \"gourmia\"},"
                + " \"steps\": [{\"description\": \"Fry\", \"device\": {\"type\": 12}, \"program\": \"17\", \"time\": 15}]}]}");
        RecipeCache.recipeCache.clear();
        try (CookerScreens s = CookerScreens.start(12)) {
            recipes.start(0);
            com.gardaria.gourmia.Config.INSTANCE.setRecipesUrl(recipes.url() + "/recipes");
            s.openRow(CookerManualFragment.class);
            s.appliance.cookRecipe(42 << 4, 17, 900); // started from another phone

            s.screen(CookerCookFragment.class);
            assertEquals("Chicken wings", s.text(R.id.tv_cook_params));
            awaitFrames("recipe asked", () -> !recipes.requests.isEmpty());

            awaitFrames("recipe page", () -> {
                s.menu(R.id.action_camera);
                return shadowOf(s.main).peekNextStartedActivity() != null;
            });
            Intent page = shadowOf(s.main).getNextStartedActivity();
            assertEquals(RecipesWebViewActivity.class.getName(), page.getComponent().getClassName());
            RecipesWebViewActivity web = Robolectric.buildActivity(RecipesWebViewActivity.class, page).setup().get();
            assertEquals("Wings with honey", web.getTitle().toString());
            WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Crisp wings"));

            s.view(R.id.tv_cook_params).performClick();
            s.screen(RecipesTabFragment.class);
        } finally {
            recipes.stop();
        }
    }
}
