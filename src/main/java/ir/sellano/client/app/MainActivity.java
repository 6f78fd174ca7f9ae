/*
 * Starts the Capacitor app and registers the billing and SMS consent plugins before super.onCreate
 * builds the bridge.
 */
package ir.sellano.client.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BazaarBillingPlugin.class);
        registerPlugin(SmsConsentPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
