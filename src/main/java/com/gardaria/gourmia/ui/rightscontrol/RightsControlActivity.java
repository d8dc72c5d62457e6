/*
 * Screen that shows the rights control layout under a toolbar titled with the rights_control
 * string.
 */
package com.gardaria.gourmia.ui.rightscontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.gardaria.gourmia.R;

public class RightsControlActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rights_control);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.rights_control);
        // Makes the toolbar act as the activity's action bar, so action bar title and menu calls
        // go through it.
        setSupportActionBar(toolbar);
    }
}
