/*
 * Activity screen where a user builds a recipe and posts it as a RecipeQuery. The recipe has a
 * name, a main photo, a category, three constant-list choices, cooking steps and ingredients. Two
 * background requests to RecipesApiClient fill the spinners (EditorCategoriesCallback
 * and EditorConstantsCallback), and their results are bound to adapters on the main thread through Handler(mainLooper). Steps come back from
 * AddCookingStepActivity under request code 999. Ingredients arrive through the dialog listener.
 * The photo comes from the EasyImage camera and is uploaded, and the returned value is kept in
 * mainImageUrl. sendQuery reads whatever the views and shared lists hold at the moment of saving.
 */
package com.gardaria.gourmia.ui.recipes.editor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.Spinner
import android.widget.Toast

import com.squareup.picasso.Picasso
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.ui.recipes.adapters.IngredientsAdapter
import com.gardaria.gourmia.ui.recipes.adapters.StepsAdapter
import com.gardaria.gourmia.ui.recipes.models.Category
import com.gardaria.gourmia.ui.recipes.models.Ingredient
import com.gardaria.gourmia.ui.recipes.models.Step
import com.gardaria.gourmia.ui.recipes.search.RecipeQuery

import java.io.File
import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.tajchert.nammu.Nammu
import pl.tajchert.nammu.PermissionCallback

/**
 * Implementing DialogListener lets AddIngredientDialogFragment report its positive and negative
 * buttons back to this activity through onDialogPositiveClick and onDialogNegativeClick.
 */
class RecipeEditorActivity : AppCompatActivity(), AddIngredientDialogFragment.DialogListener {

    val TAG: String = RecipeEditorActivity::class.java.simpleName

    var toolbar: Toolbar? = null

    /**
     * Stays empty until an image upload succeeds. After that it holds the "image" string from the
     * upload response, which is both loaded by Picasso and sent as the image of the RecipeQuery.
     */
    var mainImageUrl: String = ""
    var mainPhoto: ImageView? = null
    var recipeNameView: EditText? = null
    var categorySpinner: Spinner? = null
    var cousinTypeSpinner: Spinner? = null
    var cookingMethodSpinner: Spinner? = null
    var tasteSpinner: Spinner? = null
    var stepsRecyclerView: RecyclerView? = null
    var ingredientsRecyclerView: RecyclerView? = null
    var ingredientsAutoComplete: MultiAutoCompleteTextView? = null
    /**
     * These exact list instances are handed to StepsAdapter, IngredientsAdapter and RecipeQuery.
     * Adding to them and then calling notifyDataSetChanged is how the on-screen lists and the
     * saved recipe stay in step.
     */
    val stepsItems: MutableList<Step> = ArrayList()
    val ingredientsItems: MutableList<Ingredient> = ArrayList()


    /**
     * Assigned the RecipesApiClient object in onCreate, so every call below goes through that
     * single shared client.
     */
    var recipesApi: RecipesApiClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_editor)

        recipesApi = RecipesApiClient

        toolbar = findViewById(R.id.toolbar)
        toolbar?.setTitle(getString(R.string.recipe_editor))
        toolbar?.inflateMenu(R.menu.menu_recipe_save)
        // Returning true marks every menu click as handled. Only action_save has an effect, which
        // is to call sendQuery.
        toolbar?.setOnMenuItemClickListener { item ->

            if (item.itemId == R.id.action_save) {
                sendQuery()
            }
            true
        }

        toolbar?.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp)
        toolbar?.setNavigationOnClickListener { onBackPressed() }

        mainPhoto = findViewById(R.id.iv_main_photo)
        findViewById<android.view.View>(R.id.action_add_main_photo).setOnClickListener {

            // The camera opens at once only when both storage-write and camera permissions are
            // already granted.
            val writeCheck: Int = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val cameraCheck: Int = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)

            if (writeCheck == PackageManager.PERMISSION_GRANTED && cameraCheck == PackageManager.PERMISSION_GRANTED) {

                // The 0 is the type EasyImage passes back as the type argument of onImagePicked,
                // where it is not read.
                EasyImage.openCamera(this@RecipeEditorActivity, 0)

            } else {

                // Nammu requests both permissions together and opens the camera only from
                // permissionGranted. A refusal leaves the screen unchanged.
                Nammu.askForPermission(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                        object : PermissionCallback {
                            override fun permissionGranted() {
                                EasyImage.openCamera(this@RecipeEditorActivity, 0)
                            }

                            override fun permissionRefused() {
                            }
                        })
            }
        }

        recipeNameView = findViewById(R.id.et_recipe_name)

        val categories: MutableList<Category> = mutableListOf()
        categorySpinner = findViewById(R.id.sp_category)
        val cousinTypes = mutableListOf<String>()
        cousinTypeSpinner = findViewById(R.id.sp_cousin_type)
        val cookingMethods = mutableListOf<String>()
        cookingMethodSpinner = findViewById(R.id.sp_cooking_method)
        val tastes = mutableListOf<String>()
        tasteSpinner = findViewById(R.id.sp_taste)

        stepsRecyclerView = findViewById(R.id.rv_steps)
        stepsRecyclerView?.layoutManager = LinearLayoutManager(this)
        stepsRecyclerView?.setHasFixedSize(true)
        // The video-click callback is empty, so tapping a step's video control does nothing on
        // this screen.
        stepsRecyclerView?.adapter = StepsAdapter(stepsItems, object : StepsAdapter.ItemListener {
            override fun onClickVideo(step: Step) {
            }
        })

        ingredientsRecyclerView = findViewById(R.id.rv_ingredients)
        ingredientsRecyclerView?.layoutManager = LinearLayoutManager(this)
        ingredientsRecyclerView?.setHasFixedSize(true)
        ingredientsRecyclerView?.adapter = IngredientsAdapter(ingredientsItems)

        (findViewById(R.id.action_add_step) as ImageButton).setOnClickListener {

            val addStepIntent = Intent(this@RecipeEditorActivity, AddCookingStepActivity::class.java)
            // Request code 999 is the value onActivityResult checks to recognise a returned
            // cooking step.
            startActivityForResult(addStepIntent, 999)
        }

        (findViewById(R.id.action_add_ingredient) as ImageButton).setOnClickListener {

            val dialog: AddIngredientDialogFragment = AddIngredientDialogFragment()
            dialog.show(supportFragmentManager, "AddIngredientDialogFragment")
        }

        // OkHttp delivers these callbacks off the main thread; the callbacks set the spinner
        // adapters from Handler(mainLooper).post. On failure the spinners stay empty.
        recipesApi?.loadCategories(ArrayList<Int>(), EditorCategoriesCallback(this, categories))

        // One response feeds three spinners at once.
        recipesApi?.loadConstants(ArrayList<Int>(), EditorConstantsCallback(this, cousinTypes, cookingMethods, tastes))
    }

    // Nammu asked for the camera permissions: it learns the answer here
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Clears the configuration EasyImage keeps for this activity before the activity is torn
        // down.
        EasyImage.clearConfiguration(this@RecipeEditorActivity)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a non-null data intent is checked here, not resultCode. Any result under 999 that
        // carries an intent therefore appends a step built from its extras.
        if (requestCode == 999 && data != null) {
            val extras = data.getExtras()

            val step = Step()
            // The extra keys match the Step fields one to one, so AddCookingStepActivity must put
            // its results under exactly these names.
            step.image = extras.getString("image")
            step.description = extras.getString("description")
            step.time = extras.getInt("time")
            step.tempValue = extras.getInt("tempValue")
            step.tempUnit = extras.getString("tempUnit")
            step.manual = extras.getBoolean("manual")
            step.preparation = extras.getBoolean("preparation")
            stepsItems.add(step)
            // The adapter shares stepsItems, so this refresh is what makes the new step appear.
            stepsRecyclerView?.adapter?.notifyDataSetChanged()
        }

        // This runs for every result, including the 999 step result, and leaves it to EasyImage to
        // decide whether the result is a picked image.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this@RecipeEditorActivity, object : DefaultCallback() {
            override fun onImagePicked(imageFile: File?, source: EasyImage.ImageSource?, type: Int) {

                if (imageFile != null) {

                    // The picked file is uploaded right away. A successful upload replaces
                    // mainImageUrl, so the latest upload wins.
                    recipesApi?.uploadImage(imageFile, object : Callback {
                        override fun onFailure(call: Call?, e: IOException?) {

                            e?.printStackTrace()
                            // The toast must be shown on the main thread, so it is posted to
                            // mainLooper from the OkHttp callback thread.
                            Handler(mainLooper)
                                    .post({
                                        Toast.makeText(this@RecipeEditorActivity,
                                                "Image uploading failed",
                                                Toast.LENGTH_SHORT)
                                                .show()
                                    })
                        }

                        override fun onResponse(call: Call?, response: Response?) {

                            if (response != null && response.isSuccessful) {
                                val responseBody = response.body()
                                val body: String? = responseBody?.string()
                                Log.i(TAG, "Response = $body")
                                // The upload response is expected to be a JSON object with an
                                // "image" string field.
                                val imageUUID = JSONObject(body).getString("image")

                                if (imageUUID != null) {
                                    mainImageUrl = imageUUID
                                    // The toast and the Picasso load run on the main thread. fit
                                    // and centerCrop scale the image to mainPhoto's bounds.
                                    Handler(mainLooper)
                                            .post({
                                                Toast.makeText(this@RecipeEditorActivity,
                                                        "Image uploaded",
                                                        Toast.LENGTH_SHORT)
                                                        .show()

                                                Picasso.with(applicationContext)
                                                        .load(mainImageUrl)
                                                        .fit()
                                                        .centerCrop()
                                                        .into(mainPhoto)
                                            })
                                }
                            }
                        }
                    })
                }
            }

            // Picker errors are ignored, so the photo and mainImageUrl keep their previous values.
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
            }
        })
    }

    /**
     * The ingredient built by the dialog is appended to the list the adapter shows and that
     * sendQuery sends.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment, ingredient: Ingredient) {
        ingredientsItems.add(ingredient)
        ingredientsRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Cancelling leaves ingredientsItems unchanged; only the list view is redrawn.
     */
    override fun onDialogNegativeClick(dialog: DialogFragment) {
        // User touched the dialog's cancel button
        ingredientsRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * The recipe is assembled from the current UI state. Nothing is sent while the category
     * spinner has no selection (its request not answered or failed). Cousin type, taste and
     * cooking method each become a one-element list, or an empty one while their spinner has no
     * adapter, while the step and ingredient lists are passed as they are.
     */
    fun sendQuery() {

        val categoryId: Int = (categorySpinner?.selectedItem as Category?)?.categoryId ?: return
        val name = recipeNameView?.text.toString()
        val cousinTypes: List<String> = listOfNotNull(cousinTypeSpinner?.selectedItem as String?)
        val tastes: List<String> = listOfNotNull(tasteSpinner?.selectedItem as String?)
        val cookingMethods: List<String> = listOfNotNull(cookingMethodSpinner?.selectedItem as String?)
        val recipeQuery: RecipeQuery = RecipeQuery(categoryId,
                mainImageUrl,
                ingredientsItems,
                stepsItems,
                cousinTypes,
                tastes,
                name,
                cookingMethods)
        // An accepted recipe closes the editor with a toast.
        recipesApi?.addRecipe(recipeQuery, AddRecipeCallback(this))
    }
}
