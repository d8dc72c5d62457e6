package com.gardaria.gourmia.ui.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleosdk.utils.SyncleoError;

public class SignUpActivity extends AppCompatActivity {

    private ProgressDialog waitDialog;
    private EditText etUsername;
    private EditText etEmail;
    private EditText etPassword;
    private TextInputLayout textInputLayoutUserId;
    private TextInputLayout textInputLayoutEmail;
    private TextInputLayout textInputLayoutPassword;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.sign_up));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        textInputLayoutUserId = findViewById(R.id.til_user_id);
        textInputLayoutEmail = findViewById(R.id.til_email);
        textInputLayoutPassword = findViewById(R.id.til_password);
        etUsername = findViewById(R.id.et_user_id);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
    }

    public void signUp(View v) {
        textInputLayoutUserId.setError(null);
        textInputLayoutEmail.setError(null);
        textInputLayoutPassword.setError(null);

        username = etUsername.getText().toString().trim();
        if (username.isEmpty()) {
            textInputLayoutUserId.setError(getString(R.string.username_is_required));
            return;
        }
        String email = etEmail.getText().toString().trim();
        if (email.isEmpty()) {
            textInputLayoutEmail.setError(getString(R.string.email_is_required));
            return;
        }
        password = etPassword.getText().toString();
        if (password.isEmpty()) {
            textInputLayoutPassword.setError(getString(R.string.password_is_required));
            return;
        }

        showWaitDialog("Signing up...");
        AuthManager.getInstance()
                .signUp(username, email, password)
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object result) {
                        closeWaitDialog();
                        Intent intent = new Intent(SignUpActivity.this, SignUpConfirmActivity.class);
                        intent.putExtra("username", username);
                        startActivityForResult(intent, AuthManager.ACTION_SIGN_UP_CONFIRM);
                        return null;
                    }
                })
                .error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(Object error) {
                        closeWaitDialog();
                        showError(SignUpActivity.this, "Sign-up failed", error);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AuthManager.ACTION_SIGN_UP_CONFIRM || resultCode != RESULT_OK) {
            return;
        }
        // The account is confirmed: sign in with the credentials just registered.
        showWaitDialog("Signing in...");
        AuthManager.getInstance()
                .signIn(username, password)
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object result) {
                        closeWaitDialog();
                        setResult(RESULT_OK);
                        finish();
                        return null;
                    }
                })
                .error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(Object error) {
                        closeWaitDialog();
                        showError(SignUpActivity.this, "Sign-in failed", error);
                    }
                });
    }

    /** Shows the message of a SyncleoError the way SignInActivity does. */
    static void showError(AppCompatActivity activity, String title, Object error) {
        String message = "";
        if (error instanceof SyncleoError) {
            SyncleoError e = (SyncleoError) error;
            if (e.userInfo != null && e.userInfo.get("message") != null) {
                message = e.userInfo.get("message").toString();
            } else if (e.exception != null) {
                message = String.valueOf(e.exception.getMessage());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("OK", null)
                .show();
    }

    private void showWaitDialog(String title) {
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(title);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }
}
