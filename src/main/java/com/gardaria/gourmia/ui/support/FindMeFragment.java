/*
 * Shows a full-screen dialog with a six-digit PIN pad and sends the finished code to the Syncleo
 * SDK's find-me call. Each digit press appends to mEnteredPinCode, and updatePinIndicator then
 * lights as many of the six indicator images as there are digits. Clear and delete shorten the
 * same string. When the sixth digit arrives, sendFindMe shows a progress dialog and calls
 * SyncleoSDK.findMeWithCode. Its callback switches to the activity's UI thread, closes the
 * progress dialog and shows an alert; the success alert's OK button also closes this fragment's
 * dialog.
 */
package com.gardaria.gourmia.ui.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AnalyticsApi;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.HashMap;

/**
 * The dialog window is built in onCreateDialog and the screen layout comes from onCreateView;
 * DialogFragment later sets the returned view as the dialog's content.
 */
public class FindMeFragment extends DialogFragment {

    /**
     * Holds the most recent alert so that its own OK handler can dismiss it.
     */
    private AlertDialog userDialog;
    /**
     * Null until the first send; showWaitDialog replaces it with a fresh ProgressDialog on every
     * call.
     */
    private ProgressDialog waitDialog;
    private static final String TAG = FindMeFragment.class.getSimpleName();

    /**
     * Digits typed so far, 0 to 6 characters long, shared by the pad listener, clear, delete and
     * updatePinIndicator. Reaching six characters triggers the send.
     */
    private String mEnteredPinCode = "";

    /**
     * The six indicator images are looked up in onViewCreated, and updatePinIndicator must not run
     * before that or these are null.
     */
    private ImageView mFirstPin;
    private ImageView mSecondPin;
    private ImageView mThirdPin;
    private ImageView mFourthPin;
    private ImageView mFifthPin;
    private ImageView mSixthPin;

    public FindMeFragment() {
        super();
    }

    public static FindMeFragment newInstance() {
        return new FindMeFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Empty placeholder content; it is replaced by the view from onCreateView.
        RelativeLayout contentContainer = new RelativeLayout(getActivity());
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentContainer);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background and a match-parent window let the inflated layout fill the
            // screen without the default dialog frame or margins.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_me, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Records a FindMe screen event with an empty property map each time the view is created,
        // including after recreation.
        AnalyticsApi.INSTANCE.track(AnalyticsApi.ScreenType.FindMe, new HashMap<String, Object>());

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.find_me));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        // The back arrow closes the whole dialog; any typed digits are lost with it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        this.mFirstPin = view.findViewById(R.id.iv_first_pin);
        this.mSecondPin = view.findViewById(R.id.iv_second_pin);
        this.mThirdPin = view.findViewById(R.id.iv_third_pin);
        this.mFourthPin = view.findViewById(R.id.iv_fourth_pin);
        this.mFifthPin = view.findViewById(R.id.iv_fifth_pin);
        this.mSixthPin = view.findViewById(R.id.iv_sixth_pin);


        Button clearButton = view.findViewById(R.id.btn_clear);
        // Key clicks play no sound and give no haptic feedback; every pad key below is set up the
        // same way.
        clearButton.setSoundEffectsEnabled(false);
        clearButton.setHapticFeedbackEnabled(false);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to an empty code and turns all six indicators off.
                mEnteredPinCode = "";
                updatePinIndicator();
            }
        });

        // The digit label is set in code because mPinPadClickListener reads the button text back
        // as the digit. The text must therefore stay a single parseable number.
        Button digitButton0 = view.findViewById(R.id.btn_button0);
        digitButton0.setOnClickListener(this.mPinPadClickListener);
        digitButton0.setText(String.valueOf(0));
        digitButton0.setSoundEffectsEnabled(false);
        digitButton0.setHapticFeedbackEnabled(false);

        Button digitButton1 = view.findViewById(R.id.btn_button1);
        digitButton1.setOnClickListener(this.mPinPadClickListener);
        digitButton1.setText(String.valueOf(1));
        digitButton1.setSoundEffectsEnabled(false);
        digitButton1.setHapticFeedbackEnabled(false);

        Button digitButton2 = view.findViewById(R.id.btn_button2);
        digitButton2.setOnClickListener(this.mPinPadClickListener);
        digitButton2.setText(String.valueOf(2));
        digitButton2.setSoundEffectsEnabled(false);
        digitButton2.setHapticFeedbackEnabled(false);

        Button digitButton3 = view.findViewById(R.id.btn_button3);
        digitButton3.setOnClickListener(this.mPinPadClickListener);
        digitButton3.setText(String.valueOf(3));
        digitButton3.setSoundEffectsEnabled(false);
        digitButton3.setHapticFeedbackEnabled(false);

        Button digitButton4 = view.findViewById(R.id.btn_button4);
        digitButton4.setOnClickListener(this.mPinPadClickListener);
        digitButton4.setText(String.valueOf(4));
        digitButton4.setSoundEffectsEnabled(false);
        digitButton4.setHapticFeedbackEnabled(false);

        Button digitButton5 = view.findViewById(R.id.btn_button5);
        digitButton5.setOnClickListener(this.mPinPadClickListener);
        digitButton5.setText(String.valueOf(5));
        digitButton5.setSoundEffectsEnabled(false);
        digitButton5.setHapticFeedbackEnabled(false);

        Button digitButton6 = view.findViewById(R.id.btn_button6);
        digitButton6.setOnClickListener(this.mPinPadClickListener);
        digitButton6.setText(String.valueOf(6));
        digitButton6.setSoundEffectsEnabled(false);
        digitButton6.setHapticFeedbackEnabled(false);

        Button digitButton7 = view.findViewById(R.id.btn_button7);
        digitButton7.setOnClickListener(this.mPinPadClickListener);
        digitButton7.setText(String.valueOf(7));
        digitButton7.setSoundEffectsEnabled(false);
        digitButton7.setHapticFeedbackEnabled(false);

        Button digitButton8 = view.findViewById(R.id.btn_button8);
        digitButton8.setOnClickListener(this.mPinPadClickListener);
        digitButton8.setText(String.valueOf(8));
        digitButton8.setSoundEffectsEnabled(false);
        digitButton8.setHapticFeedbackEnabled(false);

        Button digitButton9 = view.findViewById(R.id.btn_button9);
        digitButton9.setOnClickListener(this.mPinPadClickListener);
        digitButton9.setText(String.valueOf(9));
        digitButton9.setSoundEffectsEnabled(false);
        digitButton9.setHapticFeedbackEnabled(false);

        LinearLayout deleteDigit = view.findViewById(R.id.btn_delete);
        deleteDigit.setSoundEffectsEnabled(false);
        deleteDigit.setHapticFeedbackEnabled(false);
        deleteDigit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Guards the empty case so substring never gets a negative end index; on an empty
                // code, delete only refreshes the indicators.
                if (mEnteredPinCode.length() > 0) {
                    mEnteredPinCode = mEnteredPinCode.substring(0, mEnteredPinCode.length() - 1);
                }

                updatePinIndicator();
            }
        });
    }




    /**
     * A field initializer, so the listener exists before onViewCreated attaches it to the ten
     * digit buttons.
     */
    View.OnClickListener mPinPadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Presses beyond six digits are ignored. After a send the code stays at six digits, so
            // further digits do nothing until clear or delete shortens it. Deleting one digit and
            // typing another sends again.
            if (mEnteredPinCode.length() < 6) {
                String digit = ((Button) v).getText().toString();
                mEnteredPinCode += convertToDigit(digit);
                updatePinIndicator();
                if(mEnteredPinCode.length() == 6){
                    sendFindMe();
                }
            }
        }
    };

    /**
     * Round-trips the label through Integer.parseInt, so "7" gives "7". A label that is not a
     * whole number throws NumberFormatException here.
     */
    private String convertToDigit(String input) {
        return String.valueOf(Integer.parseInt(input));
    }


    private void updatePinIndicator() {
        // The length picks the case; for example, "482" has length 3, so the first three images
        // become ic_pin_active and the last three ic_pin.
        switch (mEnteredPinCode.length()) {
            case 6:
                this.mFirstPin.setImageResource(R.drawable.ic_pin_active);
                this.mSecondPin.setImageResource(R.drawable.ic_pin_active);
                this.mThirdPin.setImageResource(R.drawable.ic_pin_active);
                this.mFourthPin.setImageResource(R.drawable.ic_pin_active);
                this.mFifthPin.setImageResource(R.drawable.ic_pin_active);
                this.mSixthPin.setImageResource(R.drawable.ic_pin_active);
                break;
            case 5:
                this.mFirstPin.setImageResource(R.drawable.ic_pin_active);
                this.mSecondPin.setImageResource(R.drawable.ic_pin_active);
                this.mThirdPin.setImageResource(R.drawable.ic_pin_active);
                this.mFourthPin.setImageResource(R.drawable.ic_pin_active);
                this.mFifthPin.setImageResource(R.drawable.ic_pin_active);
                this.mSixthPin.setImageResource(R.drawable.ic_pin);
                break;
            case 4:
                this.mFirstPin.setImageResource(R.drawable.ic_pin_active);
                this.mSecondPin.setImageResource(R.drawable.ic_pin_active);
                this.mThirdPin.setImageResource(R.drawable.ic_pin_active);
                this.mFourthPin.setImageResource(R.drawable.ic_pin_active);
                this.mFifthPin.setImageResource(R.drawable.ic_pin);
                this.mSixthPin.setImageResource(R.drawable.ic_pin);
                break;
            case 3:
                this.mFirstPin.setImageResource(R.drawable.ic_pin_active);
                this.mSecondPin.setImageResource(R.drawable.ic_pin_active);
                this.mThirdPin.setImageResource(R.drawable.ic_pin_active);
                this.mFourthPin.setImageResource(R.drawable.ic_pin);
                this.mFifthPin.setImageResource(R.drawable.ic_pin);
                this.mSixthPin.setImageResource(R.drawable.ic_pin);
                break;
            case 2:
                this.mFirstPin.setImageResource(R.drawable.ic_pin_active);
                this.mSecondPin.setImageResource(R.drawable.ic_pin_active);
                this.mThirdPin.setImageResource(R.drawable.ic_pin);
                this.mFourthPin.setImageResource(R.drawable.ic_pin);
                this.mFifthPin.setImageResource(R.drawable.ic_pin);
                this.mSixthPin.setImageResource(R.drawable.ic_pin);
                break;
            case 1:
                this.mFirstPin.setImageResource(R.drawable.ic_pin_active);
                this.mSecondPin.setImageResource(R.drawable.ic_pin);
                this.mThirdPin.setImageResource(R.drawable.ic_pin);
                this.mFourthPin.setImageResource(R.drawable.ic_pin);
                this.mFifthPin.setImageResource(R.drawable.ic_pin);
                this.mSixthPin.setImageResource(R.drawable.ic_pin);
                break;
            case 0:
                this.mFirstPin.setImageResource(R.drawable.ic_pin);
                this.mSecondPin.setImageResource(R.drawable.ic_pin);
                this.mThirdPin.setImageResource(R.drawable.ic_pin);
                this.mFourthPin.setImageResource(R.drawable.ic_pin);
                this.mFifthPin.setImageResource(R.drawable.ic_pin);
                this.mSixthPin.setImageResource(R.drawable.ic_pin);
                break;
            // Lengths outside 0 to 6 leave the images unchanged; the pad listener's six-digit cap
            // keeps the length in range.
            default:
                break;
        }


    }

    private void sendFindMe(){
        // Parsing drops leading zeros: "001234" becomes the int 1234, which is what the SDK
        // receives. Six digits always fit in an int.
        int code = Integer.valueOf(mEnteredPinCode);
        // the activity that shows the answer, kept for when the dialog has closed
        final FragmentActivity activity = getActivity();

        // The progress dialog is shown before the request starts, so it is up even if the callback
        // returns at once.
        showWaitDialog("Sending code...");

        SyncleoSDK.getInstance().findMeWithCode(code,
                new ErrorCallback() {
                    @Override
                    public void onSuccess() {
                        // Every dialog change in the callbacks goes through runOnUiThread, so it
                        // happens on the main thread whatever thread the SDK calls back on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeWaitDialog();
                                // Passing true makes the alert's OK button also close the find-me
                                // dialog.
                                showDialogMessage("Code was verified", "Support personnel is received your code", true);
                            }
                        });

                    }

                    @Override
                    public void onError(@Nullable SyncleoError syncleoError) {
                        // The error may be null, which is logged as "error null".
                        Log.e(TAG, "error " + syncleoError);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeWaitDialog();
                                // Every error is reported as an invalid code, and isExiting is
                                // false so the pad stays open. The six digits remain entered, so
                                // the user must clear or delete before trying again.
                                showDialogMessage("Oops", "Invalid code provided", false);
                            }
                        });
                    }
                });
    }


    /**
     * isExiting decides whether OK closes only the alert or the find-me dialog as well.
     */
    private void showDialogMessage(String title, String body, final boolean isExiting){
        // the find-me screen may have closed while the code was being sent
        if (!isAdded()) return;

        // Built on the hosting activity, so the alert appears above the full-screen dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(body)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exceptions from either dismiss are dropped, so tapping OK never crashes;
                        // for example, getDialog() may return null once the fragment is gone.
                        try
                        {
                            userDialog.dismiss();
                            if (isExiting) {
                                getDialog().dismiss();
                            }

                        } catch(Exception ignored){}
                    }
                });
        // Each call overwrites userDialog, so only the latest alert can be dismissed through this
        // field.
        userDialog = builder.create();
        userDialog.show();
    }



    private void showWaitDialog(String title){
        // Any previous progress dialog is closed first, so at most one is tracked and shown at a
        // time.
        closeWaitDialog();
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setTitle(title);
        waitDialog.show();
    }


    /**
     * Does nothing when no progress dialog was ever shown. Exceptions from dismiss, such as a
     * window that is already detached, are printed and not thrown. The field keeps its reference
     * after dismissal, so a repeat call dismisses the same dialog again.
     */
    private void closeWaitDialog(){

        try {
            if (waitDialog != null)
                waitDialog.dismiss();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
