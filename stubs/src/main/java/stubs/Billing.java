package stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the billing service, which can't be had here. It answers unpaid: nothing is bought
 * and every purchase flow ends unpaid, unless a test's own call to setPaidForTest marks a product
 * paid.
 */
public final class Billing {
    public interface PurchaseListener {
        void onPurchaseFinished(String productID, boolean paid);
    }

    private static final Set<String> sPaid = ConcurrentHashMap.newKeySet();

    public static boolean isPurchased(String productID) {
        return sPaid.contains(productID);
    }

    /**
     * Runs the purchase flow over the given activity; the answer comes on the main thread.
     */
    public static void purchase(Activity activity, final String productID, String name,
            final PurchaseListener listener) {
        Log.i("Billing", "Purchase flow for " + name + " over " + activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onPurchaseFinished(productID, isPurchased(productID));
            }
        });
    }

    /**
     * For tests only: marks a product paid or not, as the billing service would know it.
     */
    public static void setPaidForTest(String productID, boolean paid) {
        if (paid)
            sPaid.add(productID);
        else
            sPaid.remove(productID);
    }
}
