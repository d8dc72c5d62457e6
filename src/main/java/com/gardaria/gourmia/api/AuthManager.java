/*
 * Wraps the SyncleoSDK singleton for account work, and every call reaches the SDK through
 * SyncleoSDK.getInstance(). AuthManager keeps no state of its own beyond its lazily created
 * instance. Simple getters forward straight to the SDK, and getIdentifier turns a null identity
 * into an empty string. Each account action creates a Promise and gives the SDK a callback. That
 * callback resolves the Promise on success or rejects it with the SyncleoError on failure, and the
 * method returns the Promise for the caller to attach handlers to.
 */
package com.gardaria.gourmia.api;

import android.support.annotation.Nullable;

import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.interfaces.UserAttributesCallback;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.Map;

public class AuthManager {
    /**
     * Distinct integer codes 1 to 5 for the account steps wrapped below.
     */
    public static final int ACTION_SIGN_IN = 1;
    public static final int ACTION_SIGN_UP = 2;
    public static final int ACTION_SIGN_UP_CONFIRM = 3;
    public static final int ACTION_FORGOT_PASSWORD = 4;
    public static final int ACTION_FORGOT_PASSWORD_CONFIRM = 5;

    private static AuthManager mInstance = null;


    /**
     * Double-checked lazy creation. The unlocked read skips the lock once an instance exists, and
     * the second read inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static AuthManager getInstance(){
        AuthManager result = mInstance;
        if (result == null) {
            synchronized (AuthManager.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new AuthManager();
                }
            }
        }
        return result;
    }

    public boolean isAuthorized(){
        return SyncleoSDK.getInstance().isAuthorized();
    }

    public String getUsername() {
        return SyncleoSDK.getInstance().getUsername();
    }

    public String getUserId() {
        return SyncleoSDK.getInstance().getUserId();
    }

    public String getIdentityPool() {
        return SyncleoSDK.getInstance().getIdentityPoolId();
    }

    public String getIdentifier() {
        String identity = SyncleoSDK.getInstance().getIdentity();
        // Callers get an empty string, never null, when the SDK has no identity.
        return identity == null ? "" : identity;
    }

    public String getEmail() {
        return SyncleoSDK.getInstance().getEmail();
    }

    public Promise getAttributes() {
        final Promise p = new Promise();
        // Resolves with the attribute map exactly as the SDK delivers it, which the callback's
        // annotation allows to be null.
        SyncleoSDK.getInstance().getUserAttributesWithCallback(new UserAttributesCallback() {
            @Override
            public void onSuccess(@Nullable Map<String, String> map) {
                p.resolve(map);
            }

            @Override
            public void onError(@Nullable SyncleoError syncleoError) {
                p.reject(syncleoError);
            }
        });
        return p;
    }

    public Promise signUp(String username, String email, String password) {
        final Promise p = new Promise();
        // The SDK takes the password before the email, so the arguments are passed in a different
        // order from this method's parameters.
        SyncleoSDK.getInstance().signUpWithUsername(username, password, email, new ErrorCallback() {
            @Override
            public void onSuccess() {
                p.resolve(null);
            }

            @Override
            public void onError(@Nullable SyncleoError syncleoError) {
                p.reject(syncleoError);
            }
        });
        return p;
    }

    public Promise confirm(String username, String code) {
        final Promise p = new Promise();
        SyncleoSDK.getInstance().confirmSignUpWithUsername(username, code, new ErrorCallback() {
            @Override
            public void onSuccess() {
                p.resolve(null);
            }

            @Override
            public void onError(@Nullable SyncleoError syncleoError) {
                p.reject(syncleoError);
            }
        });
        return p;
    }

    public Promise sendRestoreCode(String username) {
        final Promise p = new Promise();
        SyncleoSDK.getInstance().sendRestoreCodeWithUsername(username, new ErrorCallback() {
            @Override
            public void onSuccess() {
                // Resolves with an empty string, while the other account actions here resolve with
                // null.
                p.resolve("");
            }

            @Override
            public void onError(@Nullable SyncleoError syncleoError) {
                p.reject(syncleoError);
            }
        });
        return p;
    }

    public Promise restorePassword(String username, String code, String password) {
        final Promise p = new Promise();
        SyncleoSDK.getInstance().restorePasswordWithUsername(username, code, password, new ErrorCallback() {
            @Override
            public void onSuccess() {
                p.resolve(null);
            }

            @Override
            public void onError(@Nullable SyncleoError syncleoError) {
                p.reject(syncleoError);
            }
        });
        return p;
    }

    public Promise signIn(String username, String password) {
        final Promise p = new Promise();
        SyncleoSDK.getInstance().signInWithUsername(username, password, new ErrorCallback() {
            @Override
            public void onSuccess() {
                p.resolve(null);
            }

            @Override
            public void onError(@Nullable SyncleoError syncleoError) {
                p.reject(syncleoError);
            }
        });
        return p;
    }

    public void signOut() {
        // Synchronous, unlike the other account actions: no Promise is returned and no completion
        // or error is reported to the caller.
        SyncleoSDK.getInstance().signOut();
    }
}
