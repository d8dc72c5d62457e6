/*
 * Full-screen feedback dialog: the user enters an email and a comment and taps send, which gathers
 * connection details of the user's own discovered devices and passes them with the text to the
 * SDK's sendFeedback. The SDK's callback then swaps the wait dialog for a result dialog on the UI
 * thread. The email field starts from the SDK's stored email and shows a required-field error that
 * any edit clears. waitDialog and userDialog are shared between the send handler and the helper
 * methods, and showWaitDialog closes an earlier wait dialog before opening a new one.
 */
package com.gardaria.gourmia.ui.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AnalyticsApi;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.models.SyncleoDeviceConnection;
import com.gardaria.syncleosdk.models.SyncleoFeedback;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedbackFragment extends DialogFragment {
    private static final String TAG = FeedbackFragment.class.getSimpleName();

    private TextInputLayout tilEmail;
    private EditText etEmail;
    private EditText etComment;

    private ProgressBar mProgress;

    /**
     * Progress dialog shown while feedback is being sent; opened by showWaitDialog and dismissed
     * by closeWaitDialog.
     */
    private ProgressDialog waitDialog;
    /**
     * Last result dialog, kept in a field so its own OK button can dismiss it.
     */
    private AlertDialog userDialog;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Empty placeholder content; DialogFragment replaces it with the view returned by
        // onCreateView.
        RelativeLayout v = new RelativeLayout(getActivity());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        // Must be requested before setContentView, otherwise the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        // getWindow can return null, in which case the styling is skipped rather than crashing.
        if (window != null) {
            // A transparent background plus match-parent size make the dialog cover the whole
            // screen with only the inflated layout visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Analytic tracking
        AnalyticsApi.INSTANCE.track(AnalyticsApi.ScreenType.Feedback, new HashMap<String, Object>());

        mProgress = view.findViewById(R.id.pb_progress);
        mProgress.setVisibility(View.GONE);

        String sdkEmail = SyncleoSDK.getInstance().getEmail();

        tilEmail = view.findViewById(R.id.til_email);
        etEmail = view.findViewById(R.id.et_email);
        // A null SDK email becomes an empty field, which the send check then rejects until the
        // user types one.
        etEmail.setText(sdkEmail == null ? "" : sdkEmail);
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the email-is-required error set by the send action.
                tilEmail.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    tilEmail.setError(null);
                }
            }
        });

        etComment = view.findViewById(R.id.et_feedback);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.feedback));
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing discards whatever was typed; nothing is sent.
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.menu_feedback);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_send) {
                    // Only an empty email is rejected; returning false leaves the click unhandled
                    // and nothing is sent.
                    if (etEmail.getText().toString().isEmpty()) {
                        tilEmail.setError(getString(R.string.email_is_required));
                        return false;
                    }

                    // Stays empty when the host is not MainActivity, so feedback is then sent
                    // without device details.
                    List<SyncleoDeviceConnection> list = new ArrayList<>();

                    // Captured once here; the SDK callbacks below post through this same
                    // reference.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        // MACs of the user's undeleted devices; the set gives constant-time
                        // lookups and collapses duplicate MACs.
                        Set<String> ids = new HashSet<>();
                        List<UserDevice> userDevices = DatabaseHelper.getInstance(activity).getUndeletedUserDevices();
                        for (UserDevice device : userDevices) {
                            ids.add(device.getMac());
                        }

                        Collection<DiscoveredDevice> discoveredDevices = ((MainActivity) activity).getDiscoveredDevices().values();
                        // Only devices that are both discovered now and registered to the user are
                        // reported; for example, three discovered and two registered with one
                        // overlap yield one entry.
                        for (DiscoveredDevice d : discoveredDevices) {
                            if (ids.contains(d.getMac())) {
                                SyncleoDeviceConnection sdc = new SyncleoDeviceConnection();
                                sdc.setMacAddress(d.macAddress.asHex());
                                // A missing vendor becomes an empty string and a missing token a
                                // fixed hex string, so neither field is left null.
                                sdc.setVendor(d.vendor != null ? d.vendor.name : "");
                                sdc.setType(d.deviceType);
                                sdc.setToken(d.token != null ? d.token.asHex() : "00000000000000000000000000000000");
                                sdc.setFirmwareVersion(d.getFirmware());
                                sdc.setName(DeviceUtils.getDeviceModelByType(d.deviceType));
                                String transport;
                                // Transport label: local and online gives "upd/1 (+ mqtt)", local
                                // only gives "upd", remote and online gives "mqtt", and neither
                                // gives "unknown".
                                if (d.isLocal) {
                                    transport = "upd";
                                    if (d.isOnline) {
                                        transport += "/1 (+ mqtt)";
                                    }
                                } else {
                                    transport = d.isOnline ? "mqtt" : "unknown";
                                }
                                // Every reported device is marked as control mode with transport
                                // version 1.
                                sdc.setConnectionMode("control");
                                sdc.setTransport(transport);
                                sdc.setTransportVersion(1);

                                list.add(sdc);
                            }
                        }
                    }

                    // Shown before the asynchronous send so the user sees progress until a
                    // callback closes it.
                    showWaitDialog(getString(R.string.sending_feedback));
                    String email = etEmail.getText().toString();
                    String text = etComment.getText().toString();
                    // Fields are read after the check, so email is non-empty here while the
                    // comment may be empty.
                    SyncleoFeedback fb = new SyncleoFeedback(text, email, list);

                    // The callbacks may arrive off the main thread, so each posts its dialog work
                    // to the activity's UI thread.
                    SyncleoSDK.getInstance().sendFeedback(fb, new ErrorCallback() {
                        @Override
                        public void onSuccess() {
                            // Uses the captured activity rather than getActivity, which returns
                            // null if the fragment has detached in the meantime.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeWaitDialog();
                                    showDialogMessage("Success", "Your feedback has been sent");
                                }
                            });
                        }

                        @Override
                        public void onError(@Nullable SyncleoError error) {
                            // error may be null, in which case the log reads "error null".
                            Log.e(TAG, "error " + error);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeWaitDialog();
                                    showDialogMessage("Error", "Sorry, your feedback has not been " +
                                            "sent");
                                }
                            });
                        }
                    });

                    // true marks the send item as handled; the result arrives later through the
                    // callback.
                    return true;
                } else {
                    // Other menu items are left unhandled.
                    return false;
                }
            }
        });
    }

    /**
     * Shows information dialog
     *
     * @param title   title
     * @param message message
     */
    private void showDialogMessage(String title, String message) {
        // the feedback screen may have closed while it was being sent
        if (!isAdded()) return;
        // Reached only while the fragment is attached, so getActivity is non-null here.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Any exception from dismissing is swallowed so the OK button cannot
                            // crash the screen.
                            userDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
        // Stored in the field so the OK listener, created before the dialog exists, can reach it;
        // a later call overwrites it.
        userDialog = builder.create();
        userDialog.show();
    }

    /**
     * Shows wait dialog
     *
     * @param message message
     */
    private void showWaitDialog(String message) {
        // Closes any earlier wait dialog first so it is not left showing without a reference.
        closeWaitDialog();
        waitDialog = new ProgressDialog(getActivity());
        // The message is used as the title; no body text is set.
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    /**
     * Closes wait dialog
     */
    private void closeWaitDialog() {
        try {
            // Null before the first send; the field is never cleared, so later calls dismiss the
            // same dialog again.
            if (waitDialog != null)
                waitDialog.dismiss();
        } catch (Exception e) {
            // Failures are only printed, so closing never stops the callback from going on to show
            // the result dialog.
            e.printStackTrace();
        }
    }
}
