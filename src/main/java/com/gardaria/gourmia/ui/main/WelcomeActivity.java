/*
 * Entry screen that offers sign-in, registration, a demo and a skip button, and forwards straight
 * to MainActivity when the user is already authorized. Sign-in and registration run for a result
 * and move on only when that result is RESULT_OK. Demo seeds virtual devices once, and both demo
 * and skip open MainActivity. Every forward finishes this activity so Back does not return to it.
 */
package com.gardaria.gourmia.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.DeviceType;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.auth.SignInActivity;
import com.gardaria.gourmia.ui.auth.SignUpActivity;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated, so failures from this point on
        // are reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_welcome);

        findViewById(R.id.action_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
                // Request codes 1 (sign-in) and 2 (registration) are matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.action_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WelcomeActivity.this, SignUpActivity.class);
                startActivityForResult(intent, 2);            }
        });

        findViewById(R.id.action_demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableDemoMode();
                skip();
            }
        });

        findViewById(R.id.action_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });

        // Runs after the buttons are wired; an authorized user leaves this screen at once.
        findCurrent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void enableDemoMode() {
        List<UserDevice> devices = DatabaseHelper.getInstance(this).getAllVirtualUserDevices();
        // Returns early when any virtual device already exists, so pressing demo again does not
        // add a second set.
        if(devices != null && devices.size() > 0) return;

        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.TEAMAKER_GWTC8500);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.COFFEEMAKER_GCMW4750);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.COFFEEMAKER_GCM1108);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.COFFEEMAKER_GCM1120);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.AIR_FRY_GTA_2800);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.SOUSVIDE_GMC650);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.MULTICOOKER_GMC522);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.MULTICOOKER_GMCW840);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.PRESSURE_COOKER_GPC800);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.SOUSVIDE_GSV150);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.SOUSVIDE_GSV165);
        DeviceManager.getInstance(this).addVirtualDevice(DeviceType.SOUSVIDE_GSV170);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Any result other than RESULT_OK, such as a cancelled sign-in, keeps the user on
                // this screen.
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;
        }
    }

    private void findCurrent(){
        if (AuthManager.getInstance().isAuthorized()){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Opens MainActivity whether or not the user is signed in, and finishes this activity so Back
     * skips it.
     */
    private void skip(){
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
