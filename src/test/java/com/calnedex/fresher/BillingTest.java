/*
 * Robolectric tests of subscription billing: a registered Play Store billing service supplies
 * purchases, the subscription screen shows the offer from the app's SKU details, owned purchases
 * get acknowledged, and the app's billing client cancels tasks that outlive their timeout. The
 * first test registers the store before the screen starts, then waits on the app's shared billing
 * fields before asserting.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import app.billing.task.BillingClient;
import app.billing.task.PurchasesUpdatedListener;

import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayBillingService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    final FresherApplication app = (FresherApplication) RuntimeEnvironment.getApplication();

    /**
     * Builds a purchase JSON whose order id and purchase token both come from token, with
     * acknowledged false so the test can see whether the flow sets it.
     */
    static String purchase(String token, int state) {
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.calnedex.fresher\",\"productId\":\"basic_monthly\","
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}";
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theSubscriptionScreenShowsTheOfferAndOwnedPurchasesAreAcknowledged() throws Exception {
        PlayBillingService store = Host.playStore(app);
        store.addPurchase(purchase("owned", 0));
        store.addPurchase(purchase("pending", 4));
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Waits, idling the main looper, until the app holds both purchases and the client has
        // dropped its service connection.
        DeckFixture.await(() -> app.billingClient.service == null && app.purchases != null && app.purchases.size() == 2);
        // Gives background billing work time to post its results, which the following idle then
        // runs on the main thread.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("USD4.99", text(screen, R.id.priceText));
        assertEquals("Monthly", text(screen, R.id.frequencyText));
        assertEquals("With 7 days free trial", text(screen, R.id.trialText));
        // Only the purchase added with state 0 is expected to be acknowledged in the store; the
        // one with state 4 stays unacknowledged.
        assertTrue(store.purchasesByToken.get("owned").getBoolean("acknowledged"));
        assertFalse(store.purchasesByToken.get("pending").getBoolean("acknowledged"));
        assertEquals(3, app.billingClient.connectionState);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutThePlayStoreNothingIsAsked() {
        // No billing service was registered in this test, so connecting leaves the client at state
        // 0 and loads neither list.
        app.connect();
        assertEquals(0, app.billingClient.connectionState);
        assertNull(app.skuDetailsList);
        assertNull(app.purchases);
    }

    @Test
    public void aTaskPastItsTimeoutIsCancelledAndItsNotifierRuns() throws Exception {
        BillingClient client = new BillingClient(null, true, app, new PurchasesUpdatedListener() {
        });
        CountDownLatch never = new CountDownLatch(1);
        AtomicBoolean late = new AtomicBoolean(), quick = new AtomicBoolean();
        // The arguments are the work, a timeout in ms, a notifier and the handler the timeout runs
        // on; get blocks until this quick task finishes.
        Future fast = client.executeAsync(() -> null, 200, () -> quick.set(true), client.handler);
        fast.get();
        // Waits on a latch that is never counted down, so only its 100 ms timeout can end it.
        Future slow = client.executeAsync(() -> { never.await(); return null; }, 100, () -> late.set(true), client.handler);
        // Moves the main clock past both timeouts: the slow task is then cancelled and notified,
        // while the finished fast one is neither.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(slow.isCancelled());
        assertTrue(late.get());
        assertTrue(fast.isDone() && !fast.isCancelled());
        assertFalse(quick.get());
    }

    @Test
    public void theOfferReadsItsPeriodAndTrialAndCancelCloses() throws Exception {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        screen.app = app;
        // A yearly plan with a P1W3D trial, one week plus three days, which the screen shows as 10
        // days.
        app.skuDetailsList = List.of(new SkuDetails("{\"productId\":\"basic_monthly\",\"type\":\"subs\",\"price\":\"49.99\","
                + "\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P1W3D\"}"));
        screen.updateSkuDetails();
        assertEquals("EUR49.99", text(screen, R.id.priceText));
        assertEquals("Yearly", text(screen, R.id.frequencyText));
        assertEquals("With 10 days free trial", text(screen, R.id.trialText));
        // A period the screen has no label for is shown as given, and a SKU without
        // freeTrialPeriod gets the no-trial text.
        app.skuDetailsList = List.of(new SkuDetails("{\"productId\":\"basic_monthly\",\"type\":\"subs\",\"price\":\"1\","
                + "\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"P2W\"}"));
        screen.updateSkuDetails();
        assertEquals("P2W", text(screen, R.id.frequencyText));
        assertEquals("No trail period", text(screen, R.id.trialText));

        screen.findViewById(R.id.cancelBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
