/*
 * Collects one cooking step from a form (description, duration, temperature, manual and
 * preparation flags, optional photo) and returns it to the caller as result extras. A photo is
 * taken with the camera once storage and camera permissions are granted, then uploaded through
 * RecipesApiClient; the URL from the response is kept in stepImageUrl and shown in the image view.
 * The Done menu item reads the views and stepImageUrl at the moment it is tapped, so a photo whose
 * upload has not finished is left out of the result. Duration is kept in minutes in timeValue, as
 * the recipes count a step's time, and edited through a 24 hour time picker.
 */
package com.gardaria.gourmia.ui.recipes.editor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import android.app.TimePickerDialog

import com.squareup.picasso.Picasso
import com.gardaria.gourmia.R
import com.gardaria.gourmia.api.RecipesApiClient
import com.gardaria.gourmia.ui.recipes.models.Step

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.tajchert.nammu.Nammu
import pl.tajchert.nammu.PermissionCallback

class AddCookingStepActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    /**
     * Log tag used when printing the upload response.
     */
    val TAG = AddCookingStepActivity::class.java.simpleName
    var recipesApi: RecipesApiClient? = null
    var stepImageUrl: String? = null
    var stepImage: ImageView? = null
    var recipeDescriptionView: EditText? = null
    /**
     * Step duration in minutes; both the label and the picker split it into hours and minutes.
     */
    var timeValue : Int = 0
    var temperatureView: EditText? = null
    var manualView: AppCompatCheckBox? = null
    var preparationView: AppCompatCheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cooking_step)

        recipesApi = RecipesApiClient

        toolbar = findViewById(R.id.toolbar)

        toolbar?.apply {
            setTitle(getString(R.string.recipe_editor))
            inflateMenu(R.menu.menu_add_event)
            setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    if (item.itemId == R.id.action_done) {
                        val step = Step()

                        // Collect data from the views and return it as the activity result
                        step.description = recipeDescriptionView?.text.toString()
                        step.time = timeValue
                        // Temperature is set only when the field has text, and that text is parsed
                        // with toInt, so it must be a whole number; otherwise tempValue keeps the
                        // value Step starts with.
                        if (temperatureView != null && temperatureView?.text != null
                            && temperatureView?.text!!.isNotEmpty()) {
                            step.tempValue = temperatureView?.text.toString().toInt()
                        }
                        if (manualView != null) {
                            step.manual = manualView!!.isChecked
                        }
                        if (preparationView != null) {
                            step.preparation = preparationView!!.isChecked
                        }

                        val bundle = Bundle()
                        // stepImageUrl is null unless an upload succeeded before Done was tapped.
                        bundle.putString("image", stepImageUrl)
                        bundle.putString("description", step.description)
                        bundle.putInt("time", step.time)
                        bundle.putInt("tempValue", step.tempValue)
                        // The unit is always reported as Celsius, whatever was typed.
                        bundle.putString("tempUnit", "C")
                        bundle.putBoolean("manual", step.manual)
                        bundle.putBoolean("preparation", step.preparation)

                        val result = Intent()
                        result.putExtras(bundle)
                        setResult(Activity.RESULT_OK, result)
                        finish()
                    }
                    // Returns true for every item, so any menu click counts as handled.
                    return true
                }
            })
            setNavigationIcon(R.drawable.ic_close_white_24dp)
            setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Leaves through the back path, so no result is set here.
                    onBackPressed()
                }
            })
        }

        stepImage = findViewById(R.id.iv_step_photo)
        recipeDescriptionView = findViewById(R.id.et_recipe_description)
        temperatureView = findViewById(R.id.et_temp_value)
        manualView = findViewById(R.id.cb_manual)
        preparationView = findViewById(R.id.cb_preparation)

        findViewById<View>(R.id.action_add_step_photo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val hasStoragePermission = ContextCompat.checkSelfPermission(this@AddCookingStepActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val hasCameraPermission = ContextCompat.checkSelfPermission(this@AddCookingStepActivity,
                        Manifest.permission.CAMERA)

                // Both permissions must already be granted to open the camera directly; otherwise
                // Nammu asks for both and opens the camera from its granted callback.
                if (hasStoragePermission == PackageManager.PERMISSION_GRANTED
                        && hasCameraPermission == PackageManager.PERMISSION_GRANTED) {

                    // The 0 passed here comes back as type in the EasyImage callbacks in
                    // onActivityResult.
                    EasyImage.openCamera(this@AddCookingStepActivity, 0);

                } else {
                    Nammu.askForPermission(this@AddCookingStepActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA), object : PermissionCallback {
                        override fun permissionRefused() {

                        }

                        override fun permissionGranted() {
                            EasyImage.openCamera(this@AddCookingStepActivity, 0)
                        }
                    })

                }
            }
        })


        val timeView = findViewById<TextView>(R.id.tv_cooking_time)
        // Shows the hours and minutes of timeValue; 90 min gives 1 and 30, and the initial 0 gives
        // 0 and 0.
        timeView.text = getString(R.string.time_format, timeValue / 60, timeValue % 60)

        findViewById<View>(R.id.action_time)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val mTimePicker: TimePickerDialog
                mTimePicker = TimePickerDialog(this@AddCookingStepActivity,
                        object : TimePickerDialog.OnTimeSetListener {
                            override fun onTimeSet(timePicker: TimePicker, selectedHour: Int, selectedMinute: Int) {
                                timeView.text = getString(R.string.time_format, selectedHour, selectedMinute);
                                // Converts the picked time back to minutes: 1:30 becomes 60 + 30 = 90.
                                timeValue = selectedHour * 60 + selectedMinute
                            }
                        }, timeValue / 60, timeValue % 60, true)//Yes 24 hour timez
                mTimePicker.show()
            }
        })
    }

    // Nammu asked for the camera permissions: it learns the answer here
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // EasyImage reads the camera result and reports the photo file through the callback below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {

            override fun onImagePicked(imageFile: File?, source: EasyImage.ImageSource?, type: Int) {
                // Nothing is uploaded when no file comes back.
                imageFile ?: return
                recipesApi?.uploadImage(imageFile, object : Callback {

                    override fun onFailure(call: Call?, e: IOException?) {
                        e?.printStackTrace()
                        // The toast is posted to the main looper because the upload callback may
                        // run off the main thread.
                        Handler(mainLooper).post(object: Runnable {

                            override fun run() {
                                Toast.makeText(this@AddCookingStepActivity, "Image uploading failed", Toast.LENGTH_SHORT).show()
                            }
                        })
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        if (response != null && response.isSuccessful) {
                            val body = response.body()?.string()
                            Log.i(TAG, "Response = $body")

                            // The body is parsed as a JSON object and its image string becomes the
                            // step's image URL; org.json throws if the body is not such an object
                            // or has no image field.
                            val json = JSONObject(body)
                            val imgUrl = json.getString("image")
                            imgUrl?.let {
                                // Stored before posting, so Done picks up the URL even if the
                                // toast and preview have not run yet.
                                stepImageUrl = it
                                Handler(mainLooper).post(object: Runnable {

                                    override fun run() {
                                        Toast.makeText(this@AddCookingStepActivity, "Image uploaded", Toast.LENGTH_SHORT).show()
                                        // Picasso fetches the uploaded image by its URL and scales
                                        // it to fill the step image view.
                                        Picasso.with(applicationContext).load(stepImageUrl).fit().centerCrop().into(stepImage)
                                    }
                                })
                            }
                        }
                    }
                })
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {

            }

        })
    }
}
