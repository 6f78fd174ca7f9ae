package ir.sellano.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.cafebazaar.poolakey.Payment;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class BazaarBillingPluginTest extends BridgeTest {

    /**
     * The options string is parsed by org.json, which accepts the unquoted keys and single quotes
     * used in these tests.
     */
    private JSONObject billing(String methodName, String options) throws Exception {
        return reply(post("BazaarBilling", methodName, options));
    }

    private void connect() throws Exception {
        // Fails the calling test unless connect resolves with data {connected: true}; tests of
        // billing methods call this first because those methods need a live connection.
        assertEquals("{\"connected\":true}", billing("connect", "{rsaPublicKey: 'key'}").get("data").toString());
    }

    /** Only a test may make the stand-in store take payments. */
    private static void setStorePaid(boolean paid) throws Exception {
        // The field has no setter, so reflection is the only way to reach it; the receiver passed
        // to setBoolean is null because the field is static.
        Field field = Payment.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /**
     * Runs after every test, passing or failing, so a test that turned payments on cannot leave
     * the store paid for the next test.
     */
    @After
    public void storeUnpaid() throws Exception {
        setStorePaid(false);
    }

    @Test
    public void connectResolvesAndReusesALiveConnection() throws Exception {
        connect();
        // The second connect must give the same reply while a connection is already open.
        connect();
    }

    @Test
    public void connectWithoutKeyIsNotConfigured() throws Exception {
        assertEquals("NOT_CONFIGURED", errorCode(billing("connect", "{}")));
    }

    @Test
    public void getProductsListsTheRequestedSkusTheStoreSells() throws Exception {
        connect();
        assertEquals("{\"products\":[{\"sku\":\"premium\",\"title\":\"Premium\",\"price\":\"90,000 Rial\","
            + "\"description\":\"Every feature, for good\"}]}",
            billing("getProducts", "{skus: ['premium', 'unknown']}").get("data").toString());
    }

    @Test
    public void getProductsBeforeConnectIsNotConnected() throws Exception {
        assertEquals("NOT_CONNECTED", errorCode(billing("getProducts", "{skus: ['premium']}")));
    }

    @Test
    public void purchaseIsCanceledByTheUnpaidStore() throws Exception {
        connect();
        // The store starts unpaid, so purchaseProduct calls the canceled callback, which the
        // plugin reports as CANCELED.
        assertEquals("CANCELED", errorCode(billing("purchase", "{sku: 'premium'}")));
    }

    @Test
    public void purchaseWithoutSkuFails() throws Exception {
        connect();
        assertEquals("{\"message\":\"sku is required\",\"code\":\"FAILED\"}",
            billing("purchase", "{payload: 'p'}").get("error").toString());
    }

    @Test
    public void consumeWithoutOrWithAnUnknownTokenFails() throws Exception {
        connect();
        assertEquals("{\"message\":\"purchaseToken is required\",\"code\":\"FAILED\"}",
            billing("consume", "{}").get("error").toString());
        // No owned purchase has this token, so the store calls consumeFailed, and the plugin
        // reports that as FAILED.
        assertEquals("FAILED", errorCode(billing("consume", "{purchaseToken: 'unknown'}")));
    }

    @Test
    public void paidPurchaseIsListedUntilItIsConsumed() throws Exception {
        setStorePaid(true);
        connect();
        // With paid set, the store records a purchase with a random token and the current time,
        // holding the requested sku and payload.
        JSONObject bought = billing("purchase", "{sku: 'coins_100', payload: 'user-7'}").getJSONObject("data");
        assertEquals("coins_100", bought.getString("productId"));
        assertEquals("user-7", bought.getString("payload"));
        assertEquals(false, bought.getBoolean("refunded"));
        assertTrue(bought.getLong("purchaseTime") > 0);

        JSONArray owned = billing("getPurchases", "{}").getJSONObject("data").getJSONArray("purchases");
        // The listed purchase must serialize exactly as the purchase reply did, refunded false
        // included.
        assertEquals("[" + bought + "]", owned.toString());

        assertTrue(billing("consume", "{purchaseToken: '" + bought.getString("purchaseToken") + "'}")
            .getBoolean("success"));
        // Consuming removes the purchase from the store's owned list, so the next query gives an
        // empty array.
        assertEquals("{\"purchases\":[]}", billing("getPurchases", "{}").get("data").toString());
    }

    @Test
    public void disconnectEndsBillingUntilConnectRunsAgain() throws Exception {
        connect();
        assertTrue(billing("disconnect", "{}").getBoolean("success"));
        assertEquals("NOT_CONNECTED", errorCode(billing("getProducts", "{skus: ['premium']}")));
        connect();
    }
}
