/*
 * Checks that starting MainActivity builds a Capacitor bridge whose WebView is a CapacitorWebView
 * and that registers the BazaarBilling and SmsConsent plugins under those ids.
 */
package ir.sellano.client.app;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.CapacitorWebView;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startBuildsTheBridgeWithBothPlugins() {
        assertEquals(CapacitorWebView.class, activity.getBridge().getWebView().getClass());
        assertEquals(BazaarBillingPlugin.class, activity.getBridge().getPlugin("BazaarBilling").getPluginClass());
        assertEquals(SmsConsentPlugin.class, activity.getBridge().getPlugin("SmsConsent").getPluginClass());
    }
}
