/*
 * Stand-in for EasyImage 1.x, which is not served: only the members this app calls. openCamera starts
 * the system camera (ACTION_IMAGE_CAPTURE, no output file, so no FileProvider is needed) and keeps the
 * caller's type in SharedPreferences; handleActivityResult takes the photo the camera returns in the
 * "data" extra, writes it as a JPEG to the cache directory and reports that file. Other request codes
 * and cancelled results are left alone.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class EasyImage {

    private static final int REQ_TAKE_PICTURE = 0x3456;

    public enum ImageSource {
        CAMERA
    }

    public static void openCamera(Activity activity, int type) {
        prefs(activity).edit().putInt("type", type).apply();
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_TAKE_PICTURE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQ_TAKE_PICTURE || resultCode != Activity.RESULT_OK) {
            return;
        }
        int type = prefs(activity).getInt("type", 0);
        try {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            File file = new File(activity.getCacheDir(), "EasyImage_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            callbacks.onImagePicked(file, ImageSource.CAMERA, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.CAMERA, type);
        }
    }

    public static void clearConfiguration(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pl.aprilapps.easyphotopicker", Context.MODE_PRIVATE);
    }
}
