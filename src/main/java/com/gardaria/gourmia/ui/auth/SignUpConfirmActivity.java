package com.gardaria.gourmia.ui.auth;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.utils.Promise;

public class SignUpConfirmActivity extends AppCompatActivity {

    private String username;
    private EditText codeInput;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_confirm);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.confirm));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        username = getIntent().getStringExtra("username");
        codeInput = findViewById(R.id.et_code);
    }

    public void confirm(View v) {
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            return;
        }

        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle("Confirming...");
        waitDialog.show();
        AuthManager.getInstance()
                .confirm(username, code)
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object result) {
                        waitDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                        return null;
                    }
                })
                .error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(Object error) {
                        waitDialog.dismiss();
                        SignUpActivity.showError(SignUpConfirmActivity.this, "Confirmation failed", error);
                    }
                });
    }
}
