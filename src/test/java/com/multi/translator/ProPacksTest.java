/*
 * Checks buying a scan pack on the ProPacks screen reached through the drawer, with the billing
 * service and HTTP backend that Host provides. setUp listens on the app's Volley queue and records
 * each request's URL in sent when it is queued and in answered when it finishes, and tests compare
 * these lists to see which calls went out. openFromDrawer waits for the api/users call and for a
 * price before it returns. buy binds a Store, taps the pack and feeds the checkout's answer back
 * through onActivityResult. Store lets a test choose whether purchases are paid, which SKU comes
 * back and what isBillingSupported reports.
 */
package com.multi.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.vending.billing.StandInBillingService;
import com.multi.translator.activities.MainActivity;
import com.multi.translator.activities.ProPacks;
import com.multi.translator.utilitis.AppUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** Buying a scan pack: ProPacks from the drawer, against the billing stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProPacksTest {
    Application app;
    /**
     * The queue's listener writes these lists while the test reads them, hence copy-on-write
     * lists.
     */
    final List<String> sent = new CopyOnWriteArrayList<>();      // requests queued, by URL
    final List<String> answered = new CopyOnWriteArrayList<>();  // requests answered, by URL

    /** The store, as only a test may make it: paid purchases, the SKU it sells, whether billing is supported. */
    static class Store extends StandInBillingService {
        boolean paid = true;
        String sells;
        /**
         * supported is returned unchanged from isBillingSupported: 0 in the passing tests, 3 in
         * the failed-setup test. buyIntents counts calls to getBuyIntent.
         */
        int supported = 0, buyIntents;

        Store(Application app) {
            super(app);
        }

        @Override
        protected boolean paid() {
            return paid;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported;
        }

        @Override
        public synchronized Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            // Counts every buy request and, when sells is set, asks for that SKU instead, so the
            // purchase comes back for a product other than the one tapped.
            buyIntents++;
            return super.getBuyIntent(v, pkg, sells != null ? sells : sku, type, payload);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(request.getUrl());
        });
    }

    /** Starts the app's main screen, picks the drawer's pro item and opens what it starts, set up. */
    ProPacks openFromDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting until the user sync has finished means the counts taken later start from a quiet
        // queue.
        assertTrue("user data synced", Host.idleUntil(() -> answered.contains(Host.BASE + "api/users"), 30000));
        NavigationView drawer = main.findViewById(R.id.navigationDrawer);
        drawer.getMenu().performIdentifierAction(R.id.nav_pro, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProPacks.class.getName(), next.getComponent().getClassName());
        ProPacks pro = Robolectric.buildActivity(ProPacks.class, next).setup().get();
        TextView price = pro.findViewById(R.id.price);
        // The price arrives asynchronously, so the screen counts as ready once the price view has
        // text.
        assertTrue("price shown", Host.idleUntil(() -> price.length() > 0, 30000));
        Host.idleFor(10);
        return pro;
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensThePackAndATapBuysNothing() throws Exception {
        // No Host.bindBilling call here, and the tap starts no checkout, sends no request and
        // grants no scans.
        ProPacks pro = openFromDrawer();
        assertEquals("50 Scans", text(pro, R.id.scans));
        assertEquals("3 Scans", text(pro, R.id.rewards));
        assertEquals("$0.99", text(pro, R.id.price));
        int scans = AppUtils.scanCount, before = sent.size();

        pro.findViewById(R.id.buyPack).performClick();
        Host.idleFor(10);
        assertNull("no checkout started", shadowOf(pro).getLastIntentSenderRequest());
        assertEquals("nothing sent", before, sent.size());
        assertEquals(scans, AppUtils.scanCount);
        assertFalse(pro.isFinishing());
    }

    /**
     * Set by buy just before the tap, so a test can check that scanCount did not change.
     */
    int scansBefore;

    /** Pays with the store, taps the pack and hands the checkout's answer back as the host would. */
    ProPacks buy(Store store) throws Exception {
        // Bound before the screen opens so that ProPacks connects to this store.
        Host.bindBilling(app, store);
        ProPacks pro = openFromDrawer();
        scansBefore = AppUtils.scanCount;
        pro.findViewById(R.id.buyPack).performClick();
        Host.idleFor(10);
        ShadowActivity.IntentSenderRequest checkout = shadowOf(pro).getLastIntentSenderRequest();
        // The checkout's answer is the intent saved in the pending intent the store handed out,
        // and it is returned with RESULT_OK.
        Intent answer = shadowOf(((RoboIntentSender) checkout.intentSender).getPendingIntent()).getSavedIntent();
        // Cleared here so that only requests caused by the purchase result are left to compare.
        sent.clear();
        shadowOf(pro).callOnActivityResult(checkout.requestCode, Activity.RESULT_OK, answer);
        Host.idleFor(10);
        return pro;
    }

    @Test
    public void aPaidPurchaseIsRefusedByTheBackendAndConsumedOnTheNextOpening() throws Exception {
        Store store = new Store(app);
        ProPacks pro = buy(store);
        assertTrue("sent to packs/verify", Host.idleUntil(() -> answered.contains(Host.BASE + "api/packs/verify"), 30000));
        Host.idleFor(10);
        // Exactly api/ask and then api/packs/verify go out, and because verify is refused,
        // scanCount stays where it was.
        assertEquals("refused: no scans granted", Arrays.asList(Host.BASE + "api/ask", Host.BASE + "api/packs/verify"), sent);
        assertEquals(scansBefore, AppUtils.scanCount);
        assertFalse(pro.isFinishing());

        // The pack stays owned; the next opening consumes it, so a tap starts a checkout again.
        ProPacks again = openFromDrawer();
        again.findViewById(R.id.buyPack).performClick();
        Host.idleFor(10);
        // Two buy intents: the first purchase and this one, which can only start because opening
        // the screen again consumed the owned pack.
        assertEquals(2, store.buyIntents);
        assertNotNull(shadowOf(again).getLastIntentSenderRequest());
    }

    @Test
    public void aPurchaseOfAnotherSkuIsIgnored() throws Exception {
        Store store = new Store(app);
        // The purchase comes back for another SKU, and nothing is sent for it.
        store.sells = "another_pack";
        ProPacks pro = buy(store);
        assertEquals("nothing sent", 0, sent.size());
        assertFalse(pro.isFinishing());
    }

    @Test
    public void aFailedSetupLeavesTheTapDoingNothing() throws Exception {
        Store store = new Store(app);
        // With this answer setup fails, so the tap never asks for a buy intent.
        store.supported = 3;
        Host.bindBilling(app, store);
        ProPacks pro = openFromDrawer();
        pro.findViewById(R.id.buyPack).performClick();
        Host.idleFor(10);
        assertEquals(0, store.buyIntents);
        assertNull(shadowOf(pro).getLastIntentSenderRequest());
    }
}
