/*
 * Stand-in for the User Messaging Platform's ConsentForm (not served): its dismissal listener,
 * given null or the error that kept the form from showing.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
