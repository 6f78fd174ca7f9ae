/*
 * Exposes Bazaar in-app billing, through Poolakey, to the Capacitor web layer. connect builds a
 * Payment that checks purchases with an RSA key, then opens a Connection whose callbacks keep the
 * shared connected flag. getProducts, purchase, consume and getPurchases each pass ensureConnected
 * first, then resolve or reject their call from Poolakey's success or failure callbacks. code and
 * message turn library errors into a reject code and message. disconnect and handleOnDestroy close
 * the connection and clear the flag.
 */
package ir.sellano.client.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ir.cafebazaar.poolakey.Connection;
import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.entity.PurchaseState;
import ir.cafebazaar.poolakey.entity.SkuDetails;
import ir.cafebazaar.poolakey.exception.BazaarNotFoundException;
import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException;
import ir.cafebazaar.poolakey.exception.DisconnectException;
import ir.cafebazaar.poolakey.exception.IAPNotSupportedException;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Native bridge to Bazaar's in-app billing through Poolakey.
 */
@CapacitorPlugin(name = "BazaarBilling")
public class BazaarBillingPlugin extends Plugin {

    /**
     * Replaced by each connect call that gets past its early returns; ensureConnected rejects
     * every other method while it is null.
     */
    private Payment payment;
    private Connection connection;
    /**
     * Becomes true only in the connectionSucceed callback, and false after a failure, a
     * disconnected callback, disconnect or handleOnDestroy.
     */
    private boolean connected = false;

    @PluginMethod
    public void connect(PluginCall call) {
        String rsaPublicKey = call.getString("rsaPublicKey");
        // The key is checked before the already-connected shortcut, so even a connected plugin
        // rejects a connect call that lacks it.
        if (rsaPublicKey == null || rsaPublicKey.isEmpty()) {
            call.reject("rsaPublicKey is required", "NOT_CONFIGURED");
            return;
        }
        // A repeat connect after success reuses the existing Payment, so a different rsaPublicKey
        // is ignored until disconnect is called.
        if (connected) {
            call.resolve(connectedResult());
            return;
        }
        // A connection that exists but is not connected is closed before a new Payment replaces
        // it, so only one Connection is kept in the field.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        payment = new Payment(getContext(), new PaymentConfiguration(new SecurityCheck.Enable(rsaPublicKey)));
        // The call stays open until connectionSucceed or connectionFailed settles it; the
        // disconnected callback only clears the flag, so later methods get NOT_CONNECTED.
        connection = payment.connect(builder -> {
            builder.connectionSucceed(() -> {
                connected = true;
                call.resolve(connectedResult());
                // Poolakey's callbacks are Kotlin functions returning Unit, so every Java lambda
                // here ends by returning Unit.INSTANCE.
                return Unit.INSTANCE;
            });
            builder.connectionFailed((e) -> {
                connected = false;
                call.reject(message(e), code(e));
                return Unit.INSTANCE;
            });
            builder.disconnected(() -> {
                connected = false;
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        if (!ensureConnected(call)) return;
        List<String> skus = new ArrayList<>();
        // A missing skus option gives an empty array. Entries for which optString returns null are
        // dropped, so the list can be shorter than the array.
        JSArray arr = call.getArray("skus", new JSArray());
        for (int i = 0; i < arr.length(); i++) {
            String sku = arr.optString(i, null);
            if (sku != null) skus.add(sku);
        }
        payment.getInAppSkuDetails(skus, builder -> {
            builder.getSkuDetailsSucceed((List<SkuDetails> products) -> {
                JSArray out = new JSArray();
                // Each SkuDetails becomes an object with sku, title, price and description, in the
                // order the library returns them.
                for (SkuDetails p : products) {
                    JSObject item = new JSObject();
                    item.put("sku", p.getSku());
                    item.put("title", p.getTitle());
                    item.put("price", p.getPrice());
                    item.put("description", p.getDescription());
                    out.put(item);
                }
                JSObject result = new JSObject();
                result.put("products", out);
                call.resolve(result);
                return Unit.INSTANCE;
            });
            builder.getSkuDetailsFailed((e) -> {
                call.reject(message(e), code(e));
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        if (!ensureConnected(call)) return;
        String sku = call.getString("sku");
        // payload defaults to an empty string. An empty dynamicPriceToken is turned into null, so
        // "" and an absent token reach PurchaseRequest the same way.
        String payload = call.getString("payload", "");
        String dynamicPriceToken = call.getString("dynamicPriceToken", null);
        if (dynamicPriceToken != null && dynamicPriceToken.isEmpty()) {
            dynamicPriceToken = null;
        }
        // The sku is validated after the connection check, so an unconnected plugin reports
        // NOT_CONNECTED even when sku is missing.
        if (sku == null || sku.isEmpty()) {
            call.reject("sku is required", "FAILED");
            return;
        }
        // dynamicPriceToken is reassigned above and so cannot be captured by the lambda; this copy
        // can.
        String token = dynamicPriceToken;
        // The purchase flow starts from the Activity, so it runs on the main thread.
        getBridge().executeOnMainThread(() -> {
            payment.purchaseProduct(
                getActivity().getActivityResultRegistry(),
                new PurchaseRequest(sku, payload, token),
                (callbacks) -> {
                    // Each of the four outcomes settles the call once. A user cancel rejects with
                    // the CANCELED code, so the web side can tell it apart from a failure.
                    callbacks.purchaseSucceed((info) -> {
                        call.resolve(purchaseToJs(info));
                        return Unit.INSTANCE;
                    });
                    callbacks.purchaseCanceled(() -> {
                        call.reject("canceled", "CANCELED");
                        return Unit.INSTANCE;
                    });
                    callbacks.purchaseFailed((e) -> {
                        call.reject(message(e), code(e));
                        return Unit.INSTANCE;
                    });
                    callbacks.failedToBeginFlow((e) -> {
                        call.reject(message(e), code(e));
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                }
            );
        });
    }

    @PluginMethod
    public void consume(PluginCall call) {
        if (!ensureConnected(call)) return;
        String purchaseToken = call.getString("purchaseToken");
        // An empty or missing token is rejected here, before Poolakey is called.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            call.reject("purchaseToken is required", "FAILED");
            return;
        }
        payment.consumeProduct(purchaseToken, builder -> {
            builder.consumeSucceed(() -> {
                // A successful consume resolves with no data.
                call.resolve();
                return Unit.INSTANCE;
            });
            builder.consumeFailed((e) -> {
                call.reject(message(e), code(e));
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void getPurchases(PluginCall call) {
        if (!ensureConnected(call)) return;
        payment.getPurchasedProducts((builder) -> {
            builder.querySucceed((List<PurchaseInfo> purchases) -> {
                JSArray out = new JSArray();
                // Each purchase uses the same purchaseToJs shape that purchase resolves with.
                for (PurchaseInfo p : purchases) out.put(purchaseToJs(p));
                JSObject result = new JSObject();
                result.put("purchases", out);
                call.resolve(result);
                return Unit.INSTANCE;
            });
            builder.queryFailed((e) -> {
                call.reject(message(e), code(e));
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Resolves even when nothing was connected, so calling it twice is harmless.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        connected = false;
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Unlike disconnect, this leaves the connection field set; a later connect disconnects
        // that connection again before building a new one.
        if (connection != null) connection.disconnect();
        connected = false;
        super.handleOnDestroy();
    }

    private boolean ensureConnected(PluginCall call) {
        // payment is null before the first connect that reaches the library; connected is false
        // after a failure or a disconnect.
        if (payment == null || !connected) {
            call.reject("not connected to Bazaar", "NOT_CONNECTED");
            return false;
        }
        return true;
    }

    private static JSObject connectedResult() {
        JSObject r = new JSObject();
        r.put("connected", true);
        return r;
    }

    private static JSObject purchaseToJs(PurchaseInfo p) {
        JSObject r = new JSObject();
        r.put("purchaseToken", p.getPurchaseToken());
        r.put("orderId", p.getOrderId());
        r.put("productId", p.getProductId());
        r.put("payload", p.getPayload());
        r.put("purchaseTime", p.getPurchaseTime());
        // Only the REFUNDED state gives true; every other purchase state gives false.
        r.put("refunded", p.getPurchaseState() == PurchaseState.REFUNDED);
        return r;
    }

    /**
     * Checks the four Poolakey exception types in turn; any other throwable maps to FAILED.
     */
    private static String code(Throwable e) {
        if (e instanceof BazaarNotFoundException) return "BAZAAR_NOT_FOUND";
        if (e instanceof BazaarNotSupportedException) return "BAZAAR_NOT_SUPPORTED";
        if (e instanceof IAPNotSupportedException) return "IAP_NOT_SUPPORTED";
        if (e instanceof DisconnectException) return "DISCONNECTED";
        return "FAILED";
    }

    private static String message(Throwable e) {
        // When the message is null, the class name stands in, for example a bare
        // DisconnectException yields "DisconnectException".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
