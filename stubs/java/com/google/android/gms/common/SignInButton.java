/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The "Sign in with Google" button: a plain button with its label. */
public class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // It shows a text label only, unlike the SDK's styled button with the Google icon.
        setText("Sign in with Google");
    }

    /** Size 0 standard, 1 wide, 2 icon only; only the label changes here. */
    public void setSize(int size) {
        setText(size == 2 ? "G" : "Sign in with Google");
    }
}
