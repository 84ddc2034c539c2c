/*
 * Stand-in for Google's User Messaging Platform (not served). Consent lives in the app's
 * SharedPreferences "ump-consent": it starts unknown, an info update (which needs a network)
 * makes it known, the consent form then records the user's consent, and privacy options are
 * required from then on. The privacy options form also needs a network. Every listener runs on
 * the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences state = state(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!state.getBoolean(ConsentInformation.KNOWN, false)) {
                listener.onConsentFormDismissed(new FormError("Consent information is not updated"));
                return;
            }
            // The form is shown only while consent is missing; the user gives it.
            state.edit().putBoolean(ConsentInformation.CONSENTED, true).apply();
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consent = new ConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consent.getPrivacyOptionsRequirementStatus()
                    != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                listener.onConsentFormDismissed(new FormError("Privacy options are not required"));
            } else if (!online(activity)) {
                listener.onConsentFormDismissed(new FormError("The form could not be loaded"));
            } else {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("ump-consent", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    static boolean online(Context context) {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
