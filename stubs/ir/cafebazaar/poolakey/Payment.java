// Stand-in for Bazaar's billing library (Poolakey), which no registry serves: it acts as the Bazaar store app
// on this device, selling a small catalogue. It answers unpaid: a purchase is canceled and nothing is owned.
package ir.cafebazaar.poolakey;

import android.content.Context;

import androidx.activity.result.ActivityResultRegistry;

import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.entity.PurchaseState;
import ir.cafebazaar.poolakey.entity.SkuDetails;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class Payment {

    private static final List<SkuDetails> CATALOGUE = List.of(
        new SkuDetails("coins_100", "100 coins", "10,000 Rial", "A pack of 100 coins"),
        new SkuDetails("coins_500", "500 coins", "40,000 Rial", "A pack of 500 coins"),
        new SkuDetails("premium", "Premium", "90,000 Rial", "Every feature, for good"));

    /** The purchases this device owns; like the store app's records, they outlive one Payment. */
    private static final List<PurchaseInfo> owned = Collections.synchronizedList(new ArrayList<>());

    /** The store never takes a payment; nothing outside the tests changes this. */
    private static boolean paid = false;

    /**
     * Ignores both arguments, so no purchase signature is ever checked against the RSA key, unlike
     * Poolakey.
     */
    public Payment(Context context, PaymentConfiguration configuration) {}

    public Connection connect(Function1<ConnectionCallback, Unit> callback) {
        ConnectionCallback c = new ConnectionCallback();
        callback.invoke(c);
        // Reports success at once, before connect returns; the real library binds to the Bazaar
        // app asynchronously and can fail or report a disconnect.
        c.succeed.invoke();
        return new Connection();
    }

    public void getInAppSkuDetails(List<String> skus, Function1<SkuDetailsCallback, Unit> callback) {
        SkuDetailsCallback c = new SkuDetailsCallback();
        callback.invoke(c);
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails p : CATALOGUE) if (skus.contains(p.getSku())) found.add(p);
        c.succeed.invoke(found);
    }

    public void purchaseProduct(
        ActivityResultRegistry registry, PurchaseRequest request, Function1<PurchaseCallback, Unit> callback) {
        PurchaseCallback c = new PurchaseCallback();
        callback.invoke(c);
        // The registry is ignored and no store screen opens; the real purchase launches Bazaar's
        // payment flow through it.
        if (!paid) {
            c.canceled.invoke();
            return;
        }
        PurchaseInfo info = new PurchaseInfo(UUID.randomUUID().toString(), "order-" + UUID.randomUUID(),
            request.productId, request.payload, System.currentTimeMillis(), PurchaseState.PURCHASED);
        owned.add(info);
        c.succeed.invoke(info);
    }

    public void consumeProduct(String purchaseToken, Function1<ConsumeCallback, Unit> callback) {
        ConsumeCallback c = new ConsumeCallback();
        callback.invoke(c);
        if (owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken))) c.succeed.invoke();
        else c.failed.invoke(new IllegalStateException("no owned purchase has this token"));
    }

    public void getPurchasedProducts(Function1<PurchaseQueryCallback, Unit> callback) {
        PurchaseQueryCallback c = new PurchaseQueryCallback();
        callback.invoke(c);
        c.succeed.invoke(new ArrayList<>(owned));
    }

    /** The builders that the callers fill. This store never fails to connect, list or start a purchase. */
    public static class ConnectionCallback {
        private Function0<Unit> succeed;

        public void connectionSucceed(Function0<Unit> f) { succeed = f; }
        public void connectionFailed(Function1<Throwable, Unit> f) {}
        public void disconnected(Function0<Unit> f) {}
    }

    public static class SkuDetailsCallback {
        private Function1<List<SkuDetails>, Unit> succeed;

        public void getSkuDetailsSucceed(Function1<List<SkuDetails>, Unit> f) { succeed = f; }
        public void getSkuDetailsFailed(Function1<Throwable, Unit> f) {}
    }

    public static class PurchaseCallback {
        private Function1<PurchaseInfo, Unit> succeed;
        private Function0<Unit> canceled;

        public void purchaseSucceed(Function1<PurchaseInfo, Unit> f) { succeed = f; }
        public void purchaseCanceled(Function0<Unit> f) { canceled = f; }
        public void purchaseFailed(Function1<Throwable, Unit> f) {}
        public void failedToBeginFlow(Function1<Throwable, Unit> f) {}
    }

    public static class ConsumeCallback {
        private Function0<Unit> succeed;
        private Function1<Throwable, Unit> failed;

        public void consumeSucceed(Function0<Unit> f) { succeed = f; }
        public void consumeFailed(Function1<Throwable, Unit> f) { failed = f; }
    }

    public static class PurchaseQueryCallback {
        private Function1<List<PurchaseInfo>, Unit> succeed;

        public void querySucceed(Function1<List<PurchaseInfo>, Unit> f) { succeed = f; }
        public void queryFailed(Function1<Throwable, Unit> f) {}
    }
}
