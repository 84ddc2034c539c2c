/*
 * Stand-in for the User Messaging Platform's ConsentInformation (not served); see
 * UserMessagingPlatform for the rules it keeps.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    static final String KNOWN = "known";
    static final String CONSENTED = "consented";

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences state;

    ConsentInformation(Context context) {
        state = UserMessagingPlatform.state(context);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!UserMessagingPlatform.online(activity)) {
                failure.onConsentInfoUpdateFailure(new FormError("No network connection"));
                return;
            }
            state.edit().putBoolean(KNOWN, true).apply();
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return state.getBoolean(CONSENTED, false);
    }

    /**
     * This stub never answers NOT_REQUIRED: it gives REQUIRED once any update has succeeded. The
     * real SDK decides by the user's region.
     */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return state.getBoolean(KNOWN, false)
            ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
