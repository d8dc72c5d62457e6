package com.gardaria.gourmia.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText etUsername;
    private TextInputLayout textInputLayoutUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.forgot_password));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        textInputLayoutUserId = findViewById(R.id.til_user_id);
        etUsername = findViewById(R.id.et_user_id);
    }

    public void forgotPassword(View v) {
        String username = etUsername.getText().toString().trim();
        if (username.isEmpty()) {
            textInputLayoutUserId.setError(getString(R.string.username_is_required));
            return;
        }
        // ForgotPasswordConfirmActivity sends the code itself when it opens.
        Intent intent = new Intent(this, ForgotPasswordConfirmActivity.class);
        intent.putExtra("username", username);
        startActivityForResult(intent, AuthManager.ACTION_FORGOT_PASSWORD_CONFIRM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AuthManager.ACTION_FORGOT_PASSWORD_CONFIRM && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
