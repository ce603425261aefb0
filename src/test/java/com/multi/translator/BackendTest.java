/*
 * Drives MainActivity, UpdateActivity and ApiClient under Robolectric against the local HTTP
 * server that Host.setUp starts, then checks what the server recorded. The http helper calls the
 * server's admin paths directly, outside the app: state to read its stored devices, keys and
 * subscriptions, and version and ask to change how it answers. Tests that change a server setting
 * restore it in finally so later tests see the defaults. Host.idleUntil and Host.idleFor advance
 * the main looper, which is what lets queued network callbacks, posted handlers and delayed app
 * work run between assertions.
 */
package com.multi.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.multi.translator.activities.MainActivity;
import com.multi.translator.activities.UpdateActivity;
import com.multi.translator.b.ImageFragment;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.Security;
import com.multi.translator.utilitis.network.ApiClient;
import com.multi.translator.utilitis.network.ResponseCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's own server: sync, scans, rewards, pro dialog, update prompt, subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    static final int AD_REWARD = 3;   // what the rewarded-ad stand-in gives
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        AppUtils.scanCount = 0;     // as in a fresh process
        // startMain waits for rewardScans to become positive, so resetting it to 0 is what makes
        // that wait mean the sync has arrived.
        AppUtils.rewardScans = 0;
    }

    @Test
    public void mainSyncsTheDevicesScansRewardAndKey() throws Exception {
        MainActivity main = startMain();   // as SplashActivity starts it (StartTest)
        // Read after the sync, so the server's record and the screen should agree.
        JSONObject state = state();
        // The drawer's scan count must be the server's count for Host.DEVICE_ID.
        assertEquals(String.valueOf(state.getJSONObject("devices").getJSONObject(Host.DEVICE_ID).getInt("scans")), scans(main));
        assertEquals(3, AppUtils.rewardScans);
        // The app keeps the key enciphered; decrypting it must give the server's plain visionKey.
        assertEquals(state.getString("visionKey"), Security.getInstance().decrypt(ImageFragment.encryptedValue));
        Host.idleFor(2000);
        // The sync's progress dialog is the first dialog shown; after 2 s of looper time it must
        // be gone.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Retrieving Data....", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertTrue(ShadowToast.showedToast("Your Data is synced"));
    }

    @Test
    public void newerServerVersionOpensTheUpdateScreen() throws Exception {
        // Saved so finally can put the server's version back.
        int old = state().getInt("version");
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // One above the installed versionCode, so the app sees a newer release on the server.
        http("POST", "api/admin/version", "version=" + (installed + 1));
        try {
            MainActivity main = startMain();
            // Lets the app's delayed work run before the next started activity is read.
            Host.idleFor(2600);
            Intent update = shadowOf(main).getNextStartedActivity();
            assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
            // MainActivity finishes itself when it sends the user to the update screen.
            assertTrue(main.isFinishing());

            UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
            screen.findViewById(R.id.btn_update).performClick();
            Intent store = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The update button opens this package's store page but leaves the screen open; only
            // cancel finishes it.
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
            assertFalse(screen.isFinishing());
            screen.findViewById(R.id.btn_cancel).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            http("POST", "api/admin/version", "version=" + old);
        }
    }

    @Test
    public void deviceWithoutScansGetsTheProDialogWhoseVideoAddsScans() throws Exception {
        // A device id of its own, so setting its scans to 0 does not touch Host.DEVICE_ID, which
        // other tests read.
        String device = "358240055555551";
        setDevice(device);
        Recorder stored = new Recorder();
        // Sets the count through the app's own API and waits for the answer, so MainActivity's
        // sync reads 0.
        ApiClient.postWithToken("users/update", form(device, "scans", "0"), stored);
        assertTrue(Host.idleUntil(() -> stored.responses == 1, 10000));

        MainActivity main = startMain();
        // With 0 scans the latest dialog must be the pro dialog, already showing when startMain
        // returns.
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertTrue(Host.screen(main).contains(app.getString(R.string.out_of_scans)));
        assertEquals("0", scans(main));

        pro.findViewById(R.id.watchVideo).performClick();
        // Watching the video must raise the count from 0 to AD_REWARD on screen, close the dialog
        // and store the same count on the server.
        assertTrue(Host.idleUntil(() -> scans(main).equals(String.valueOf(AD_REWARD)), 10000));
        assertFalse(pro.isShowing());
        assertEquals(AD_REWARD, serverScans(device));
    }

    @Test
    public void rewardedAdFromTheDrawerRaisesScansOnServerAndScreen() throws Exception {
        String device = "358240055555552";
        setDevice(device);
        MainActivity main = startMain();
        // Waits for the sync so the server count and the screen agree before the reward.
        Host.idleFor(2000);
        int before = serverScans(device);
        assertEquals(String.valueOf(before), scans(main));

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        Host.idleFor(500);
        main.findViewById(R.id.reward).performClick();
        // Example: with 5 scans on the server before, the screen must read "8" and the server must
        // hold 8.
        String raised = String.valueOf(before + AD_REWARD);
        assertTrue(Host.idleUntil(() -> scans(main).equals(raised), 10000));
        assertEquals(before + AD_REWARD, serverScans(device));
        Host.idleFor(3000);   // the viewer closes the ad
        assertTrue(ShadowToast.showedToast(app.getString(R.string.rewards_scans_add)));
    }

    @Test
    public void notificationSwitchRecordsAndRemovesTheSubscription() throws Exception {
        // Starts from off, so the first click subscribes and the second unsubscribes.
        AppUtils.setNotificationEnabled(app, false);
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.idleFor(2000);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Host.idleFor(500);
        SwitchCompat notifications = main.findViewById(R.id.notif_switch);
        // The server keys subscriptions by this token.
        String token = FirebaseInstanceId.getInstance().getToken();

        notifications.performClick();
        assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("Subscribed !"), 10000));
        JSONObject subscription = state().getJSONObject("subscriptions").getJSONObject(token);
        // Host sets the SIM country to lower-case "us"; the server must hold "US".
        assertEquals("US", subscription.getString("country"));
        assertEquals(app.getPackageName(), subscription.getString("packagename"));

        notifications.performClick();
        assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("Unsubscribed !"), 10000));
        assertFalse(state().getJSONObject("subscriptions").has(token));

        int[] finished = {0};   // the user leaves before the answer comes
        // Counts finished requests, so the test can see the third request complete although the
        // activity was destroyed before its answer.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished[0]++);
        notifications.performClick();
        controller.pause().stop().destroy();
        assertTrue(Host.idleUntil(() -> finished[0] == 1, 10000));
    }

    @Test
    public void requestWithoutTheTokenHeadersIsRefusedAndReachesOnError() throws Exception {
        http("POST", "api/admin/ask", "pass=");   // the next pass is empty: the app sends no token
        try {
            Recorder call = new Recorder();
            ApiClient.postWithToken("users", form(Host.DEVICE_ID, "country", "US"), call);
            // The refused request must reach onError once and onResponse never.
            assertTrue(Host.idleUntil(() -> call.errors == 1, 10000));
            assertEquals(0, call.responses);
        } finally {
            http("POST", "api/admin/ask", "");
        }
    }

    @Test
    public void failedTokenFetchReachesOnError() throws Exception {
        // Nothing listens on port 1, so fetching the token fails.
        ApiClient.encryptedBaseUrl = Host.encipher("http://localhost:1/api/");
        int[] finished = {0};
        // Counts REQUEST_FINISHED events on the app's queue to know when the failed fetch is done.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished[0]++;
        });
        Recorder call = new Recorder();
        ApiClient.postWithToken("users", form(Host.DEVICE_ID, "country", "US"), call);
        assertTrue(Host.idleUntil(() -> finished[0] == 1, 10000));
        // Idles a little longer; the counts must stay at one finished request, one onError and no
        // onResponse.
        Host.idleUntil(() -> false, 300);
        assertEquals(1, finished[0]);
        assertEquals(0, call.responses);
        assertEquals(1, call.errors);
    }

    /**
     * Counts callbacks; tests poll the counts in idleUntil conditions.
     */
    static class Recorder implements ResponseCallback {
        volatile int responses, errors;

        public void onResponse(String data, Gson json) { responses++; }

        public void onError() { errors++; }
    }

    /**
     * Builds MainActivity as a fresh launch and waits up to 15 s for the server's sync to fill
     * rewardScans.
     */
    MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> AppUtils.rewardScans > 0, 15000));
        return main;
    }

    void setDevice(String id) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    /**
     * Reads the scan count shown in the drawer header.
     */
    static String scans(MainActivity main) {
        return ((TextView) main.findViewById(R.id.scanCount)).getText().toString();
    }

    /**
     * The form the app's API expects: the device id plus one field to set.
     */
    static Map<String, String> form(String device, String key, String value) {
        Map<String, String> form = new HashMap<>();
        form.put("deviceid", device);
        form.put(key, value);
        return form;
    }

    /**
     * Read from the server's admin state, not from the app.
     */
    static int serverScans(String device) throws Exception {
        return state().getJSONObject("devices").getJSONObject(device).getInt("scans");
    }

    static JSONObject state() throws Exception {
        return new JSONObject(http("GET", "api/admin/state", null));
    }

    /**
     * Sends form as the request body when it is not null and returns the body as text; an error
     * status of 400 or above makes getInputStream throw, failing the test.
     */
    static String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.BASE + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
