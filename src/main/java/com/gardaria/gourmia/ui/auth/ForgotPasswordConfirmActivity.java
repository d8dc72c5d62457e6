/*
 * Second step of a password reset. Opening the screen asks AuthManager to send a restore code to
 * the username passed in the "username" extra. When the user submits the code and a new password,
 * the activity restores the password and then signs in with the same credentials, and a successful
 * sign-in returns RESULT_OK to the caller. A failed step closes the wait dialog and shows a dialog
 * only for a SyncleoError that carries userInfo.
 */
package com.gardaria.gourmia.ui.auth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class ForgotPasswordConfirmActivity extends AppCompatActivity {

    private String username;
    private EditText codeInput;
    /**
     * verCode and newPassword are kept in fields so the nested success callback can reuse
     * newPassword for sign-in.
     */
    String verCode;
    private EditText passwordInput;
    String newPassword;

    private ProgressDialog waitDialog;
    private AlertDialog userDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_confirm);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.confirm));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        init();
    }

    /**
     * The public method with a View parameter has the shape of a layout onClick handler.
     */
    public void forgotPassword(View v) {
        setNewPassword();
    }

    private void init() {

        // Without the "username" extra, username stays null and is still passed to sendRestoreCode
        // and restorePassword.
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("username")) {
                username = extras.getString("username");
            }
        }

        codeInput = findViewById(R.id.et_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput = findViewById(R.id.et_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The code request starts as soon as the screen opens, with no wait dialog shown.
        // closeWaitDialog in both callbacks tolerates the case where none exists.
        AuthManager.getInstance()
                .sendRestoreCode(username)
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object result) {

                        Log.d("AuthManager", "onSuccess: " + result);
                        closeWaitDialog();

                        return null;
                    }
                })
                .error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(Object error) {
                        closeWaitDialog();
                        // Other errors, and SyncleoErrors without userInfo, only close the wait
                        // dialog and show nothing.
                        if (error instanceof SyncleoError && ((SyncleoError) error).userInfo != null) {
                            showDialogMessage("Forgot password failed", String.valueOf(((SyncleoError) error).userInfo.get("message")));
                        }
                    }
                });
    }

    /**
     * Each call replaces userDialog, and the OK button dismisses whichever dialog was created
     * last. Any exception from that dismissal is ignored.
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

    private void setNewPassword() {

        newPassword = passwordInput.getText().toString();

        verCode = codeInput.getText().toString();
        // Either field being empty ends the method silently. For example, code "123456" with an
        // empty password sends nothing and shows no error.
        if (newPassword.isEmpty() || verCode.isEmpty()) {
            return;
        }

        showWaitDialog("Setting new password...");
        AuthManager.getInstance()
                .restorePassword(username, verCode, newPassword)
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object result) {
                        // The progress dialog closes before sign-in starts, so sign-in runs
                        // without one. The later closeWaitDialog finds it already dismissed.
                        closeWaitDialog();
                        AuthManager.getInstance().signIn(username, newPassword)
                                .then(new Promise.OnSuccessListener() {
                                    @Override
                                    public Object onSuccess(Object result) {
                                        closeWaitDialog();
                                        // A result is set only after both the restore and the
                                        // sign-in succeed.
                                        setResult(RESULT_OK);
                                        finish();
                                        return null;
                                    }
                                })
                                .error(new Promise.OnErrorListener() {
                                    @Override
                                    public void onError(Object error) {
                                        closeWaitDialog();
                                        if (error instanceof SyncleoError && ((SyncleoError) error).userInfo != null) {
                                            showDialogMessage("Sign-in failed", String.valueOf(((SyncleoError) error).userInfo.get("message")));
                                        }
                                    }
                                });

                        return null;
                    }
                })
                .error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(Object error) {
                        closeWaitDialog();
                        if (error instanceof SyncleoError && ((SyncleoError) error).userInfo != null) {
                            showDialogMessage("Forgot password failed", String.valueOf(((SyncleoError) error).userInfo.get("message")));
                        }
                    }
                });

    }

    /**
     * Closing first keeps at most one progress dialog open at a time.
     */
    private void showWaitDialog(String title) {
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(title);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        // Before the first showWaitDialog, waitDialog is null, and the resulting exception is
        // swallowed.
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
            // ignore
        }
    }

}
