/*
 * Drives a short chain of prompts about the app. Each dialog shows a text and two button labels,
 * and the click handler picks the next step by comparing the clicked button's label with known
 * strings. From the first prompt, the resource yes label leads to a rating prompt and the resource
 * no label leads to a feedback prompt. Ok, sure then opens the store listing and Ok, why not opens
 * CollectFeedback, while the remaining negative labels just dismiss. The text and labels are
 * static, so each newInstance call overwrites what every instance shows and how its buttons
 * branch.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.utility.MobileServiceProvider;

public class UserFeedback extends DialogFragment {

    /**
     * Shared by all instances and read both when the dialog is built and on every click; a
     * recreated dialog shows whatever the last newInstance stored.
     */
    private static String mFeedBack = "", mNegative = "", mPositive = "", TAG = "UserFeedback";
    TextView tvFeedback;
    Button btnNegative, btnPositive;


    public static UserFeedback newInstance(String feedBack, String negative, String positive) {
        UserFeedback userFeedback = new UserFeedback();
        mFeedBack = feedBack;
        mNegative = negative;
        mPositive = positive;
        return userFeedback;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_user_feedback, null);

        tvFeedback = view.findViewById(R.id.inputFeedback);
        btnNegative = view.findViewById(R.id.userNegative);
        btnPositive = view.findViewById(R.id.userPositive);

        tvFeedback.setText(mFeedBack);
        btnNegative.setText(mNegative);
        btnPositive.setText(mPositive);
        btnNegative.setOnClickListener(btnListener);
        btnPositive.setOnClickListener(btnListener);

        builder.setView(view);
        return builder.create();
    }

    public UserFeedback() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each branch dismisses first; the two chaining branches then show a new UserFeedback through
     * the parent fragment manager, whose newInstance replaces the static labels.
     */
    private View.OnClickListener btnListener = view -> {
        switch (view.getId()){
            case R.id.userNegative:
                // Labels are compared ignoring case, so a caller's label differing only in case
                // still takes this branch.
                if (mNegative.equalsIgnoreCase(getResources().getString(R.string.enjoying_vo_no))){
                    dismiss();
                    UserFeedback userFeedback = UserFeedback.newInstance("Would you mind giving us some feedback?", "Not now",
                            "Ok, why not");
                    userFeedback.show(getParentFragmentManager(), "User Feedback");

                } else if (mNegative.equalsIgnoreCase("No, thanks")){
                    dismiss();

                } else if (mNegative.equalsIgnoreCase("Not now")){
                    dismiss();
                }
                break;

            case R.id.userPositive:

                if (mPositive.equalsIgnoreCase(getResources().getString(R.string.enjoying_vo_yes))){
                    dismiss();
                    // For a provider value other than the two handled below, the message stays
                    // null and the next prompt shows no text.
                    int mobileProvider = MobileServiceProvider.getInstance().getMobileServiceProvider();
                    String message = null;
                    // 0: Play Store, 1: App Gallery
                    if (mobileProvider == 0){
                        message = "How about a rating on the Play Store, then?";
                    }
                    else if (mobileProvider == 1){
                        message = "How about a rating on the App Gallery, then?";
                    }

                    UserFeedback userFeedback = UserFeedback.newInstance(message,"No, thanks", "Ok, sure");
                    userFeedback.show(getParentFragmentManager(), "User Feedback");
                }
                else if (mPositive.equalsIgnoreCase("Ok, sure")){
                    dismiss();
                    rateVoiceOver();
                }
                else if (mPositive.equalsIgnoreCase("Ok, why not")){
                    dismiss();
                    CollectFeedback.newInstance().show(getParentFragmentManager(), "Collect Feedback");
                }
                break;
        }
    };

    public void rateVoiceOver() {
        // Tries the market: scheme first; the new-document and multiple-task flags open the store
        // in a separate task.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            int mobileProvider = MobileServiceProvider.getInstance().getMobileServiceProvider();
            if (mobileProvider == 0){
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
            else if (mobileProvider == 1){
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://appgallery.huawei.com/#/app/C101533957")));
            }
        }
        // Reached whenever either path returns normally, including when no page was opened.
        appReviewDone();
    }

    private void appReviewDone() {
        // Writes -1 under SaveCount in the private PREFERENCE file.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("SaveCount", -1).apply();
    }
}
