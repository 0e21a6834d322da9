/*
 * Answers whether the user holds a membership tier, and records a bought tier, using flags in the
 * app's private SharedPreferences. Each flag's key and value both pass through
 * VoiceOverUtils.encrypt, and a flag is read back by decrypting the value and comparing it to
 * "yes". checkMembership combines the three flag readers so that a higher tier also grants every
 * lower one.
 */
package com.RK.voiceover.membership.viewmodels;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.membership.constants.MembershipConstants;
import com.RK.voiceover.VoiceOverUtils;

public class MembershipViewModel extends AndroidViewModel {
    public static final String TAG = "MembershipViewModel";

    public MembershipViewModel(@NonNull Application application) {
        super(application);
    }

    public SharedPreferences getSharedPreferences(){
        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unknown type falls through to false. Example: with only the journey flag saved, types 0
     * and 1 return true and type 2 returns false.
     */
    public boolean checkMembership(int type) {
        switch (type) {
            case MembershipConstants.MEMBERSHIP_TYPE_PREMIUM:
                return lifelongPartner() || journeyPartner() || premiumUser();
            case MembershipConstants.MEMBERSHIP_TYPE_JOURNEY:
                return lifelongPartner() || journeyPartner();
            case MembershipConstants.MEMBERSHIP_TYPE_LIFELONG:
                return lifelongPartner();
        }
        return false;
    }

    public boolean premiumUser(){
        SharedPreferences sharedPref = getSharedPreferences();
        // A missing entry returns the encrypted default "no", which never equals "yes", so the
        // result is false. The read only finds a saved entry when encrypt turns the key into the
        // same string at save time and at read time.
        return (VoiceOverUtils.decrypt(sharedPref.getString(VoiceOverUtils.encrypt(MembershipConstants.PREMIUM_MEMBERSHIP_KEY), VoiceOverUtils.encrypt("no"))).equals("yes"));
    }

    public boolean journeyPartner(){
        SharedPreferences sharedPref = getSharedPreferences();
        return (VoiceOverUtils.decrypt(sharedPref.getString(VoiceOverUtils.encrypt(MembershipConstants.JOURNEY_MEMBERSHIP_KEY), VoiceOverUtils.encrypt("no"))).equals("yes"));
    }

    public boolean lifelongPartner(){
        SharedPreferences sharedPref = getSharedPreferences();
        return (VoiceOverUtils.decrypt(sharedPref.getString(VoiceOverUtils.encrypt(MembershipConstants.LIFETIME_MEMBERSHIP_KEY), VoiceOverUtils.encrypt("no"))).equals("yes"));
    }

    /**
     * Writes only "yes", so nothing here ever clears a tier. The key must be one of the three
     * membership key strings for a reader to see it. apply() updates the in-memory preferences at
     * once and writes to disk later.
     */
    public void saveMembership(String key){
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(VoiceOverUtils.encrypt(key), VoiceOverUtils.encrypt("yes"));
        editor.apply();
    }
}
