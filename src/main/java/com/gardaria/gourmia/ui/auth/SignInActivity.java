/*
 * Sign-in screen. It checks that the username and password are non-empty, calls
 * AuthManager.signIn, and finishes with RESULT_OK on success. A user-not-confirmed error opens the
 * confirmation screen instead. Sign-up, confirmation and forgot-password screens are started for a
 * result, and a RESULT_OK from any of them closes this screen with RESULT_OK too. The username
 * field is pre-filled with AuthManager's current username.
 */
package com.gardaria.gourmia.ui.auth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleosdk.utils.SyncleoError;

public class SignInActivity extends AppCompatActivity {

    private static final String TAG = "SignInActivity";

    private ProgressDialog waitDialog;
    private AlertDialog userDialog;
    private EditText etUsername;
    private EditText etPassword;
    /**
     * Shared by signInUser, confirmUser and findCurrent. Each one overwrites it from the field or
     * from AuthManager.
     */
    private String username;
    private String password;

    private TextInputLayout textInputLayoutUserId;
    private TextInputLayout textInputLayoutPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.sign_in));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // initApp must run first because findCurrent writes into etUsername, which initApp
        // assigns.
        initApp();
        findCurrent();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three request codes are treated alike: RESULT_OK from the child closes this screen
        // with RESULT_OK, and any other result leaves it open.
        switch (requestCode) {
            case AuthManager.ACTION_SIGN_UP: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
            case AuthManager.ACTION_SIGN_UP_CONFIRM: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
            case AuthManager.ACTION_FORGOT_PASSWORD: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }

    public void signUp(View v) {
        signUpNewUser();
    }

    public void logIn(View v) {
        signInUser();
    }

    public void forgotPassword(View v) {
        Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
        startActivityForResult(intent, AuthManager.ACTION_FORGOT_PASSWORD);
    }

    private void signUpNewUser() {
        Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
        startActivityForResult(intent, AuthManager.ACTION_SIGN_UP);
    }

    private void signInUser() {

        username = etUsername.getText().toString();
        // Only the username is trimmed. For example, "  bob " becomes "bob" and "   " fails the
        // length check, while a password of a single space is accepted.
        username = username.trim();
        if (username.length() < 1) {
            // The error shows under the field and is cleared by that field's text watcher on the
            // next edit.
            textInputLayoutUserId.setError(getString(R.string.username_is_required));
            return;
        }

        password = etPassword.getText().toString();
        if (password.length() < 1) {
            textInputLayoutPassword.setError(getString(R.string.password_is_required));
            return;
        }

        showWaitDialog("Signing in...");

        AuthManager.getInstance()
                .signIn(username, password)
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object result) {
                        Log.i(TAG, "Auth Success");
                        closeWaitDialog();
                        launchUser();

                        return null;
                    }
                })
                .error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(Object error) {
                        closeWaitDialog();
                        if (error instanceof SyncleoError) {
                            SyncleoError e = (SyncleoError) error;
                            // Only this error code leads to confirmation. Any other SyncleoError
                            // with a message shows a dialog, and every remaining error closes the
                            // wait dialog silently.
                            if (e.code != null && e.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotConfirmed)) {
                                confirmUser();
                            } else if (e.userInfo != null && e.userInfo.get("message") != null) {
                                showDialogMessage("Sign-in failed", e.userInfo.get("message").toString());
                            }
                        }
                    }
                });
    }

    /**
     * The username is read from the field again, so the confirmation screen receives whatever the
     * field holds now, trimmed and checked for emptiness.
     */
    private void confirmUser() {
        username = etUsername.getText().toString();
        username = username.trim();
        if (username.length() < 1) {
            textInputLayoutUserId.setError(getString(R.string.username_is_required));
            return;
        }

        Intent intent = new Intent(SignInActivity.this, SignUpConfirmActivity.class);
        intent.putExtra("username", username);
        startActivityForResult(intent, AuthManager.ACTION_SIGN_UP_CONFIRM);
    }

    private void launchUser() {
        setResult(RESULT_OK);
        finish();
    }

    private void findCurrent() {

        // The field is left as it is when AuthManager has no stored username.
        username = AuthManager.getInstance().getUsername();
        if (username != null) {
            etUsername.setText(username);
        }
    }

    private void initApp() {

        textInputLayoutUserId = findViewById(R.id.til_user_id);
        textInputLayoutPassword = findViewById(R.id.til_password);

        etUsername = findViewById(R.id.et_user_id);
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error shown by signInUser, so it disappears as soon as the
                // user types.
                textInputLayoutUserId.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    textInputLayoutUserId.setError(null);
                }
            }
        });

        etPassword = findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same behaviour as the username field: any change removes the password error.
                textInputLayoutPassword.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    textInputLayoutPassword.setError(null);
                }
            }
        });
    }

    /**
     * Closing first keeps at most one progress dialog open.
     */
    private void showWaitDialog(String title) {
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(title);
        waitDialog.show();
    }

    /**
     * Each call replaces userDialog, and the OK button dismisses the newest dialog, ignoring any
     * exception.
     */
    private void showDialogMessage (String title, String body) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(body)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            userDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });
        userDialog = builder.create();
        userDialog.show();

    }

    private void closeWaitDialog() {
        try {
            // Before any wait dialog has been shown, waitDialog is null, and that exception is
            // swallowed.
            waitDialog.dismiss();
        } catch (Exception e) {
            // ignore
        }
    }
}
