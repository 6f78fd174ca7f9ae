/*
 * Drives the SmsConsent plugin through the bridge and plays the Play services side by hand. A test
 * waits until the plugin registers a receiver for SMS_RETRIEVED, sends that broadcast with a
 * status and sometimes a consent intent, then answers the consent activity that the plugin starts
 * for a result. Listening is read from the application's registered receivers, so tests can check
 * that stop and destroy unregister it.
 */
package ir.sellano.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SmsConsentPluginTest extends BridgeTest {

    /**
     * Serves both as the template for each sent broadcast and as the query for a registered
     * receiver.
     */
    private static final Intent RETRIEVED = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);

    private static boolean listening() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(RETRIEVED);
    }

    private static void awaitListening() throws Exception {
        // start's reply stays pending until an SMS arrives, so this polls the receiver
        // registration instead, for about five seconds, and returns without failing if none
        // appears.
        for (int i = 0; i < 500 && !listening(); i++) Thread.sleep(10);
    }

    private String start() throws Exception {
        String callbackId = post("SmsConsent", "start", "{}");
        awaitListening();
        return callbackId;
    }

    /** Play services' broadcast, with the permission that the receiver asks of senders. */
    private void smsRetrieved(int statusCode, boolean withConsentIntent) throws Exception {
        Intent intent = new Intent(RETRIEVED).putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
        if (withConsentIntent) intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("CONSENT"));
        activity.sendBroadcast(intent, "com.google.android.gms.auth.api.phone.permission.SEND");
        // Runs the main looper so the queued broadcast reaches the plugin's receiver before the
        // test goes on.
        runMainThread();
    }

    /** The user answers the consent dialog that the plugin opened; null refuses. */
    private void userAnswers(String sms) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // Fails unless the next activity the plugin started for a result is the consent intent
        // taken from the broadcast.
        assertEquals("CONSENT", dialog.intent.getAction());
        // null gives RESULT_CANCELED with no data; a text gives RESULT_OK with the SMS in
        // EXTRA_SMS_MESSAGE.
        shadowOf(activity).receiveResult(dialog.intent, sms == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            sms == null ? null : new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
    }

    @Test
    public void startResolvesWithTheSmsTheUserAllows() throws Exception {
        String started = start();
        smsRetrieved(CommonStatusCodes.SUCCESS, true);
        userAnswers("code 4711");
        // The SMS text comes back under message in the reply's data.
        assertEquals("{\"message\":\"code 4711\"}", reply(started).get("data").toString());
    }

    @Test
    public void startIsRejectedWhenTheSmsCanNotBeRead() throws Exception {
        String refused = start();
        smsRetrieved(CommonStatusCodes.SUCCESS, true);
        userAnswers(null);
        assertEquals("CANCELED", errorCode(reply(refused)));

        String timedOut = start();
        smsRetrieved(CommonStatusCodes.TIMEOUT, false);
        // A TIMEOUT status ends the call with TIMEOUT, and no dialog is opened.
        assertEquals("TIMEOUT", errorCode(reply(timedOut)));

        String withoutConsent = start();
        smsRetrieved(CommonStatusCodes.SUCCESS, false);
        // A SUCCESS status with no consent intent leaves no dialog to show, and the plugin rejects
        // with FAILED.
        assertEquals("FAILED", errorCode(reply(withoutConsent)));
    }

    @Test
    public void aNewerStartCancelsTheOlderAndKeepsListening() throws Exception {
        String older = post("SmsConsent", "start", "{}");
        // Both starts are posted without waiting for the receiver, so the second arrives while the
        // first is still pending.
        String newer = post("SmsConsent", "start", "{}");
        assertEquals("CANCELED", errorCode(reply(older)));
        // The receiver must be registered again for the newer call after the older one was
        // canceled.
        awaitListening();
        smsRetrieved(CommonStatusCodes.SUCCESS, true);
        userAnswers("code 4711");
        assertTrue(reply(newer).getBoolean("success"));
    }

    @Test
    public void stopCancelsThePendingStart() throws Exception {
        String started = start();
        assertTrue(reply(post("SmsConsent", "stop", "{}")).getBoolean("success"));
        assertEquals("CANCELED", errorCode(reply(started)));
        assertFalse(listening());
        smsRetrieved(CommonStatusCodes.SUCCESS, true);
        // After stop, the broadcast must not open a consent dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void closingTheAppCancelsThePendingStart() throws Exception {
        String started = start();
        // Destroying the activity must reject the pending call and unregister the receiver.
        app.destroy();
        assertEquals("CANCELED", errorCode(reply(started)));
        assertFalse(listening());
    }
}
