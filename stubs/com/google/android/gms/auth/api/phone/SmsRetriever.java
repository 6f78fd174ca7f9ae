// Stand-in for Play services' SmsRetriever, whose client works through the Play services app on the device.
// The SMS_RETRIEVED broadcast is that app's to send.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    /**
     * The context is ignored; the real getClient returns a client tied to it.
     */
    public static SmsRetrieverClient getClient(Context context) { return new SmsRetrieverClient(); }
}
