/*
 * A slide fragment that inflates whatever layout it is given: newInstance stores the id in the
 * arguments, onCreate reads it back, and onCreateView inflates it.
 */
package com.RK.voiceover.onBoarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class OnBoardGetInput extends Fragment {
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;

    /**
     * Passing the id through arguments lets it survive the system recreating the fragment.
     */
    public static OnBoardGetInput newInstance(int layoutResId) {
        OnBoardGetInput sampleSlide = new OnBoardGetInput();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this argument layoutResId keeps its default 0, so instances are meant to be
        // built through newInstance.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(layoutResId, container, false);
        return view;
    }
}
