package ir.sellano.client.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Listens for a single incoming SMS through the SMS User Consent API and shows the
 * OS's own consent dialog to read it once it arrives; {@link #onConsentResult}
 * forwards the result.
 */
@CapacitorPlugin(name = "SmsConsent")
public class SmsConsentPlugin extends Plugin {

    /**
     * pending is the call of the single active listen and receiver is its broadcast receiver.
     * finish clears both.
     */
    private PluginCall pending;
    private BroadcastReceiver receiver;

    /** Waits for the next SMS. Only one listen can be active at a time; a newer one
     * cancels the older. */
    @PluginMethod
    public void start(PluginCall call) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
            != ConnectionResult.SUCCESS) {
            call.reject("Google Play services is not available", "NOT_AVAILABLE");
            return;
        }

        // Cancel any earlier listen before starting a new one.
        finish("replaced by a newer request", "CANCELED");

        pending = call;
        // Saving keeps the call alive after start returns, so it can be settled later from the
        // receiver or the activity result. Every path releases it.
        getBridge().saveCall(call);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

                Bundle extras = intent.getExtras();
                Status status =
                    extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                // A broadcast without a status is ignored and the listen stays active.
                if (status == null) return;

                if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                    // Nothing arrived in time.
                    finish("no SMS arrived in time", "TIMEOUT");
                    return;
                }

                // A status that is neither SUCCESS nor TIMEOUT leaves consent null and ends as
                // FAILED.
                Intent consent = status.getStatusCode() == CommonStatusCodes.SUCCESS
                    ? extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                    : null;
                // pending is null here if stop ran before the broadcast arrived.
                if (consent == null || pending == null) {
                    finish("the SMS could not be read", "FAILED");
                    return;
                }
                // The receiver is removed before the dialog so no further SMS is handled. pending
                // stays set until onConsentResult settles it.
                unregister();
                // Returns to onConsentResult below, once the OS's dialog closes.
                startActivityForResult(pending, consent, "onConsentResult");
            }
        };

        // Only senders holding the Play services SEND permission can deliver this broadcast.
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            "com.google.android.gms.auth.api.phone.permission.SEND",
            null,
            ContextCompat.RECEIVER_EXPORTED
        );

        // "User consent" mode: the OS dialog is what grants the one-time read.
        SmsRetriever.getClient(getContext())
            .startSmsUserConsent(null)
            .addOnFailureListener(err -> finish("could not listen for the SMS", "FAILED"));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        finish("stopped", "CANCELED");
        call.resolve();
    }

    @ActivityCallback
    private void onConsentResult(PluginCall call, ActivityResult result) {
        if (call == null) return;

        String message =
            result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                ? result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                : null;

        if (message == null) {
            // The dialog was dismissed or refused.
            call.reject("the user did not allow reading the SMS", "CANCELED");
        } else {
            JSObject ret = new JSObject();
            ret.put("message", message);
            call.resolve(ret);
        }

        getBridge().releaseCall(call);
        // pending is cleared only if it still refers to this call, so a newer listen is left
        // intact.
        if (call == pending) pending = null;
    }

    @Override
    protected void handleOnDestroy() {
        finish("the app closed", "CANCELED");
        super.handleOnDestroy();
    }

    /**
     * This does nothing when no listen is pending, so it can run more than once.
     */
    private void finish(String reason, String code) {
        unregister();
        if (pending != null) {
            pending.reject(reason, code);
            getBridge().releaseCall(pending);
            pending = null;
        }
    }

    private void unregister() {
        if (receiver == null) return;
        try {
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {}
        receiver = null;
    }
}
