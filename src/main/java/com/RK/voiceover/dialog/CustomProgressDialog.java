/*
 * Shows a message dialog built from the ad-view layout, optionally replacing the layout's message
 * with text supplied through newInstance. Banner loading into the ad container happens only when
 * the local pUser flag is false.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.BannerAds;

import java.util.Objects;

public class CustomProgressDialog extends DialogFragment {

    String mMessage;

    public CustomProgressDialog() {

    }

    /**
     * A null or empty message keeps the text that the layout itself defines.
     */
    public CustomProgressDialog(String message) {
        mMessage = message;

    }

    public static CustomProgressDialog newInstance() {
        return new CustomProgressDialog();
    }

    public static CustomProgressDialog newInstance(String message) {
        return new CustomProgressDialog(message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View layoutView = Objects.requireNonNull(requireActivity()).getLayoutInflater().inflate(R.layout.vo_dialog_adview, null);
        if (mMessage != null && !mMessage.isEmpty())
            ((TextView)layoutView.findViewById(R.id.dialog_message)).setText(mMessage);
        FrameLayout adContainer = layoutView.findViewById(R.id.ad_view_container);
        VoiceOverUtils.premiumUser(requireContext());
        // banner ads are switched off regardless of the premium state
        boolean pUser = true;
        if (!pUser) {
            // The ads manager is initialised before the banner is requested into adContainer.
            BannerAds.getInstance().initAdsManager(getContext());
            BannerAds.getInstance().loadLandingBanner(getContext(), adContainer);
        }
        builder.setView(layoutView);
        return builder.create();
    }

}
