/*
 * Shows a dialog where the user picks an ingredient from suggestions loaded through
 * RecipesApiClient, enters an amount and picks a unit, then passes a new Ingredient to the host.
 * onCreateDialog inflates the layout and calls onViewCreated itself, which binds the fields and
 * starts loadIngredients. The network callback parses the JSON into ingredientItems and posts an
 * adapter onto the main looper. Picking a suggestion stores selectedIngredient and refills the
 * unit spinner from its units. The button handlers read those fields and report to the
 * DialogListener that onAttach takes from the host.
 */
package com.gardaria.gourmia.ui.recipes.editor

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.ui.recipes.models.Ingredient
import com.gardaria.gourmia.ui.recipes.models.IngredientUnit
import com.gardaria.gourmia.ui.recipes.search.IngredientsAdapter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList

class AddIngredientDialogFragment : DialogFragment() {

    /**
     * Tag for the log line that prints the raw ingredients response.
     */
    val TAG = AddIngredientDialogFragment::class.java.simpleName

    /**
     * Set from the host in onAttach; the button handlers call it only when it is non-null.
     */
    var mListener: DialogListener? = null
    var ingredientsAutoComplete: AutoCompleteTextView? = null
    var ingredientCount: EditText? = null
    var ingredientUnit: Spinner? = null
    /**
     * Filled on the network callback thread and then handed to the autocomplete adapter on the
     * main thread; items are appended and never cleared.
     */
    val ingredientItems: MutableList<Ingredient> = ArrayList()
    var recipesApi: RecipesApiClient? = null
    /**
     * Set only when a suggestion is clicked; if the user just types, it stays null and the built
     * Ingredient keeps its default id and name.
     */
    var selectedIngredient: Ingredient? = null

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    interface DialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment, ingredient: Ingredient)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        recipesApi = RecipesApiClient
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_add_ingredient, null)
        builder.setView(dialogLayout)
        val view = dialogLayout.findViewById<View>(R.id.dialog_content)
        // Called directly so the views are bound and the load begins before the buttons are set
        // and the dialog is created.
        onViewCreated(view, savedInstanceState)
        builder.setMessage(R.string.add_ingredient)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, id: Int) {
                    val ingredient = Ingredient()
                    // Only the id and name come from the picked suggestion; the amount and unit
                    // come from the input views.
                    if (null != selectedIngredient) {
                        ingredient.ingredientId = selectedIngredient!!.ingredientId
                        ingredient.ingredientName = selectedIngredient!!.ingredientName
                    }
                    // An empty amount is 0; no unit while no suggestion was picked
                    ingredient.ingredientValue = ingredientCount?.text.toString().toFloatOrNull() ?: 0f
                    ingredient.unit = ingredientUnit?.selectedItem as String?
                    // Send the positive button event back to the host activity
                    if (null != mListener) {
                        mListener!!.onDialogPositiveClick(this@AddIngredientDialogFragment, ingredient)
                    }

                }
            })
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, id: Int) {
                    // Send the negative button event back to the host activity
                    if (null != mListener) {
                        // The negative event carries no data; the host only learns that the dialog
                        // was cancelled.
                        mListener!!.onDialogNegativeClick(this@AddIngredientDialogFragment)
                    }
                }
            })
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ingredientsAutoComplete = view.findViewById(R.id.tv_ingredient_name)

        if (null != ingredientsAutoComplete) {
            // Suggestions appear after a single typed character.
            ingredientsAutoComplete!!.setThreshold(1)
        }

        if (null != ingredientsAutoComplete) {
            ingredientsAutoComplete!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, _view: View, position: Int, id: Long) {
                    // The adapter set on this view holds Ingredient objects, so the clicked item
                    // is cast back to one.
                    selectedIngredient = parent.getItemAtPosition(position) as Ingredient
                    val unitNames = ArrayList<String>()
                    // The spinner is refilled on every pick; if the picked ingredient has null
                    // units, it keeps the previous pick's units.
                    if (null != selectedIngredient && null != selectedIngredient!!.ingredientUnits) {
                        val units = selectedIngredient!!.ingredientUnits
                        for (ingredientUnit in units) {
                            unitNames.add(ingredientUnit.name)
                        }
                        // The spinner field is bound below this listener, but the listener runs
                        // only on a later click, by which time the field is set.
                        if (ingredientUnit != null) {
                            // Each unit name is shown in the tv_ingredient_name view of the
                            // recipe_ingredient_item layout.
                            ingredientUnit!!.adapter = ArrayAdapter(
                                activity!!,
                                R.layout.recipe_ingredient_item,
                                R.id.tv_ingredient_name,
                                unitNames
                            )
                        }
                    }
                }
            }
        }

        ingredientCount = view.findViewById(R.id.et_count)

        ingredientUnit = view.findViewById(R.id.sp_unit)

        if (null != recipesApi) {
            recipesApi!!.loadIngredients(object : Callback {
                // A failed request is only printed, so the list stays empty and no suggestions
                // appear.
                override fun onFailure(call: Call?, e: IOException?) {
                    if (e != null) {
                        e.printStackTrace()
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call?, response: Response?) {
                    // Unsuccessful or null responses are ignored without any message.
                    if (response != null && response.isSuccessful) {
                        var body: String? = null
                        if (response.body() != null) {
                            // string() consumes the body, so it is read once and reused for both
                            // the log and the parse.
                            body = response.body()!!.string()

                        }
                        Log.i(TAG, "Response = $body")

                        // The expected shape is an "ingredients" array of objects with
                        // "ingredientId", "ingredientName" and an "ingredientUnits" string array;
                        // getJSONArray, getInt and getString throw JSONException when a key is
                        // absent.
                        val jsonResponseObject = JSONObject(body)
                        val jsonIngredientsResponseArray = jsonResponseObject.getJSONArray("ingredients")
                        for (i in 0 until jsonIngredientsResponseArray.length()) {
                            val jsonIngredient = jsonIngredientsResponseArray.get(i) as JSONObject
                            val ingredient = Ingredient()
                            ingredient.ingredientId = jsonIngredient.getInt("ingredientId")
                            ingredient.ingredientName = jsonIngredient.getString("ingredientName")
                            val ingredientUnitsJsonArray = jsonIngredient.getJSONArray("ingredientUnits")
                            val ingredientUnits = ArrayList<String>()
                            for (j in 0 until ingredientUnitsJsonArray.length()) {
                                val ingredientUnit = ingredientUnitsJsonArray.getString(j)
                                ingredientUnits.add(ingredientUnit)
                            }
                            // The unit strings are collected first and then wrapped, one
                            // IngredientUnit per name, in their original order.
                            ingredient.ingredientUnits = ArrayList()
                            for (j in ingredientUnits.indices) {
                                val ingredientUnit = IngredientUnit()
                                ingredientUnit.name = ingredientUnits[j]
                                ingredient.ingredientUnits.add(ingredientUnit)
                            }
                            // Appending happens on the callback thread; views are touched only
                            // after posting to the main looper below.
                            ingredientItems.add(ingredient)
                        }
                        // The dialog may have closed meanwhile: then no one shows the list
                        Handler((activity ?: return).mainLooper).post(object : Runnable {
                            override fun run() {
                                // The adapter's layout resource is left at its default
                                val ingredientsAdapter = IngredientsAdapter(activity ?: return, list = ingredientItems)
                                if (ingredientsAutoComplete != null) {
                                    // Runs on the main looper, where setting an adapter on a view
                                    // is allowed.
                                    ingredientsAutoComplete!!.setAdapter(ingredientsAdapter)
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * This overload and the Context one below do the same cast; whichever the framework calls sets
     * mListener to the host.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogListener so we can send events to the host
            mListener = activity as DialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException(activity.toString() + " must implement DialogListener")
        }
    }

    /**
     * A host that does not implement DialogListener fails here at attach time, with a message
     * naming the host, rather than on a later button click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogListener so we can send events to the host
            mListener = context as DialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException(context.toString() + " must implement DialogListener")
        }
    }

}
