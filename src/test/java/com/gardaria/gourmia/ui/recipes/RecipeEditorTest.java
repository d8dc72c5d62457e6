package com.gardaria.gourmia.ui.recipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.recipes.adapters.CategoriesAdapter;
import com.gardaria.gourmia.ui.recipes.adapters.EditorIngredientsAdapter;
import com.gardaria.gourmia.ui.recipes.adapters.StepsAdapter;
import com.gardaria.gourmia.ui.recipes.editor.AddCookingStepActivity;
import com.gardaria.gourmia.ui.recipes.editor.RecipeEditorActivity;
import com.gardaria.gourmia.ui.recipes.models.Category;
import com.gardaria.gourmia.ui.recipes.models.Ingredient;
import com.gardaria.gourmia.ui.recipes.models.Step;
import com.gardaria.gourmia.ui.recipes.search.RecipeSearchActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.freePort;
import static com.gardaria.gourmia.AppScreens.row;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.ui.recipes.RecipeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipeEditorTest {
    @Rule
    public final RecipeScreens screens = new RecipeScreens();
    private CategoriesFragment categories;

    @Before
    public void setUp() throws Exception {
        screens.pressHomeRow(screens.main.getString(R.string.recipes));
        categories = screens.screen(CategoriesFragment.class);
    }

    @Test
    public void writtenRecipeWithPhotoStepAndIngredientIsFoundBySearchAndBrowse() throws Exception {
        RecipeEditorActivity editor = openEditor();

        // the photo: the camera permissions asked for and granted, a picture taken and uploaded
        editor.findViewById(R.id.action_add_main_photo).performClick();
        answerPermissions(editor, PackageManager.PERMISSION_GRANTED);
        Intent camera = startedCamera(editor);
        assertNotNull(camera);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        awaitFrames("uploaded", () -> screens.server.image("1.jpg") != null);

        ((EditText) editor.findViewById(R.id.et_recipe_name)).setText("Baked potatoes");

        editor.findViewById(R.id.action_add_step).performClick();
        Intent stepIntent = shadowOf(editor).getNextStartedActivity();
        AddCookingStepActivity step = Robolectric.buildActivity(AddCookingStepActivity.class, stepIntent).setup().get();
        ((EditText) step.findViewById(R.id.et_recipe_description)).setText("Bake");
        ((EditText) step.findViewById(R.id.et_temp_value)).setText("190");
        step.findViewById(R.id.action_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01:30", ((TextView) step.findViewById(R.id.tv_cooking_time)).getText().toString());
        menu(step.findViewById(R.id.toolbar), R.id.action_done);
        shadowOf(editor).receiveResult(stepIntent, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());

        editor.findViewById(R.id.action_add_ingredient).performClick();
        frame();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = dialog.findViewById(R.id.tv_ingredient_name);
        awaitFrames("ingredients", () -> name.getAdapter() != null);
        name.setText("Pot");
        awaitFrames("suggestion", () -> name.getAdapter().getCount() == 1);
        // Robolectric leaves the dialog's window without visibility, where the widget opens its list itself
        name.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        awaitFrames("suggestion row", () -> suggestions.getChildCount() == 1);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        frame();
        ((EditText) dialog.findViewById(R.id.et_count)).setText("700");
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.sp_unit)).getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();

        menu(editor.findViewById(R.id.toolbar), R.id.action_save);
        awaitFrames("saved", editor::isFinishing);
        assertEquals("Recipe added", ShadowToast.getTextOfLatestToast());
        JsonObject saved = screens.server.recipes().get(2);
        assertEquals(screens.server.url() + "/images/1.jpg", saved.get("image").getAsString());
        assertEquals("[\"Frying\"]", saved.get("cookingMethods").toString());

        // found by search (the form's first choices, as the editor's)
        menu(categories.getView().findViewById(R.id.toolbar), R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(screens.main).getNextStartedActivityForResult();
        RecipeSearchActivity search = Robolectric.buildActivity(RecipeSearchActivity.class, started.intent).setup().get();
        awaitFrames("form", () -> ((Spinner) search.findViewById(R.id.sp_category)).getCount() == 2
                && ((Spinner) search.findViewById(R.id.sp_cooking_method)).getCount() == 2);
        frame();
        ((EditText) search.findViewById(R.id.et_recipe_name)).setText("potatoes");
        menu(search.findViewById(R.id.toolbar), R.id.action_find);
        awaitFrames("search result", () -> row(search.findViewById(R.id.rv_results), R.id.tv_name, "Baked potatoes") != null);
        search.finish();

        // and by browse, with its step time in minutes and its ingredient
        screens.pressRow(categories, R.id.categories_list, R.id.tv_name, "Air fryer classics");
        screens.pressRow(screens.screen(RecipesFragment.class), R.id.recipes_list, R.id.tv_name, "Baked potatoes");
        RecipeFragment recipe = screens.screen(RecipeFragment.class);
        assertTrue(shown(recipe.getView()).contains("01:30\n"));
        ((ViewGroup) ((ViewGroup) recipe.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        RecyclerView ingredients = recipe.getView().findViewById(R.id.ingredients_list);
        awaitFrames("ingredient", () -> row(ingredients, R.id.tv_title, "Potato") != null);
        View potato = row(ingredients, R.id.tv_title, "Potato");
        assertEquals("700 g", text(potato, R.id.tv_count) + " " + text(potato, R.id.tv_unit));
    }

    @Test
    public void refusedCameraOpensNothingAndANamelessRecipeIsNotTaken() throws Exception {
        RecipeEditorActivity editor = openEditor();

        editor.findViewById(R.id.action_add_main_photo).performClick();
        answerPermissions(editor, PackageManager.PERMISSION_DENIED);
        assertNull(startedCamera(editor));

        menu(editor.findViewById(R.id.toolbar), R.id.action_save);
        awaitFrames("answer", () -> screens.server.requests.get(screens.server.requests.size() - 1)
                .get("requestType").getAsString().equals("addRecipe"));
        Thread.sleep(300);
        frame();
        assertFalse(editor.isFinishing());
        assertEquals(2, screens.server.recipes().size());
    }

    @Test
    public void saveBeforeTheCategoriesCameSendsNothing() throws Exception {
        // the recipes server out of reach while the editor opens: its categories and constants fail
        String url = Config.INSTANCE.getRecipesUrl();
        Config.INSTANCE.setRecipesUrl("http://127.0.0.1:" + freePort() + "/recipes");
        menu(categories.getView().findViewById(R.id.toolbar), R.id.action_add_recipe);
        RecipeEditorActivity editor = Robolectric.buildActivity(RecipeEditorActivity.class,
                shadowOf(screens.main).getNextStartedActivity()).setup().get();
        Config.INSTANCE.setRecipesUrl(url);
        ((EditText) editor.findViewById(R.id.et_recipe_name)).setText("Baked potatoes");

        menu(editor.findViewById(R.id.toolbar), R.id.action_save);
        Thread.sleep(300);
        frame();
        assertFalse(editor.isFinishing());
        for (JsonObject request : screens.server.requests) {
            assertNotEquals("addRecipe", request.get("requestType").getAsString());
        }
    }

    @Test
    public void ingredientTypedAndTakenBeforeItsSuggestionsCameIsAddedWithoutAmount() throws Exception {
        RecipeEditorActivity editor = openEditor();
        int asked = ingredientRequests();

        screens.server.held = new CountDownLatch(1);
        try {
            editor.findViewById(R.id.action_add_ingredient).performClick();
            frame();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            awaitFrames("ingredients asked", () -> ingredientRequests() > asked);
            ((AutoCompleteTextView) dialog.findViewById(R.id.tv_ingredient_name)).setText("Salt");
            // OK before the suggestions came: none picked, no amount, and the dialog closes
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            frame();
        } finally {
            screens.server.held.countDown();
        }
        Thread.sleep(300);
        frame();
        assertEquals(Collections.emptyList(), screens.crashes);
        RecyclerView ingredients = editor.findViewById(R.id.rv_ingredients);
        awaitFrames("ingredient", () -> ingredients.getChildCount() == 1);
        assertEquals("0", text(ingredients.getChildAt(0), R.id.tv_count));
    }

    @Test
    public void recycledRowsShowTheirOwnPhotoAndUnit() throws Exception {
        RecipeEditorActivity editor = openEditor();
        RecyclerView parent = editor.findViewById(R.id.rv_steps);
        File photo = File.createTempFile("step", ".png");
        photo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Step bake = new Step();
        bake.description = "Bake";
        bake.image = Uri.fromFile(photo).toString();
        Step serve = new Step();
        serve.description = "Serve";
        StepsAdapter steps = new StepsAdapter(Arrays.asList(bake, serve), step -> { });
        StepsAdapter.RecipeViewHolder stepRow = steps.onCreateViewHolder(parent, 0);
        steps.onBindViewHolder(stepRow, 0);
        awaitFrames("photo", () -> stepRow.image.getDrawable() != null);
        steps.onBindViewHolder(stepRow, 1);
        frame();
        assertNull(stepRow.image.getDrawable());
        steps.onBindViewHolder(stepRow, 0);
        awaitFrames("photo again", () -> stepRow.image.getDrawable() != null);

        Category fries = new Category();
        fries.categoryName = "Air fryer classics";
        fries.categoryImage = bake.image;
        Category stews = new Category();
        stews.categoryName = "Slow cooking";
        CategoriesAdapter categoryRows = new CategoriesAdapter(editor, null, Arrays.asList(fries, stews));
        CategoriesAdapter.ViewHolder categoryRow = categoryRows.onCreateViewHolder(parent, 0);
        categoryRows.onBindViewHolder(categoryRow, 0);
        awaitFrames("category photo", () -> categoryRow.image.getDrawable() != null);
        categoryRows.onBindViewHolder(categoryRow, 1);
        frame();
        assertNull(categoryRow.image.getDrawable());

        Ingredient potato = new Ingredient();
        potato.unit = "g";
        Ingredient oil = new Ingredient();
        oil.unit = "tbsp";
        EditorIngredientsAdapter ingredients = new EditorIngredientsAdapter(Arrays.asList(potato, oil));
        EditorIngredientsAdapter.RecipeViewHolder ingredientRow = ingredients.onCreateViewHolder(parent, 0);
        ingredients.onBindViewHolder(ingredientRow, 0);
        assertEquals("g", ingredientRow.unit.getSelectedItem());
        ingredients.onBindViewHolder(ingredientRow, 1);
        assertEquals("tbsp", ingredientRow.unit.getSelectedItem());
    }

    private int ingredientRequests() {
        int count = 0;
        for (JsonObject request : screens.server.requests) {
            if (request.get("requestType").getAsString().equals("getIngredients")) count++;
        }
        return count;
    }

    private RecipeEditorActivity openEditor() throws Exception {
        menu(categories.getView().findViewById(R.id.toolbar), R.id.action_add_recipe);
        Intent intent = shadowOf(screens.main).getNextStartedActivity();
        RecipeEditorActivity editor = Robolectric.buildActivity(RecipeEditorActivity.class, intent).setup().get();
        Spinner category = editor.findViewById(R.id.sp_category);
        awaitFrames("form", () -> category.getCount() == 2 && ((Spinner) editor.findViewById(R.id.sp_taste)).getCount() == 2);
        frame();
        // categories by name
        assertEquals("Air fryer classics", ((TextView) category.getSelectedView().findViewById(R.id.tv_ingredient_name)).getText().toString());
        return editor;
    }

    /** The camera the activity started, if it did. */
    private static Intent startedCamera(Activity activity) {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) return started;
        }
        return null;
    }

    /** The user's answer to the permission prompt, as the system hands it to the activity. */
    private static void answerPermissions(Activity activity, int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        frame();
    }
}
