package com.multi.translator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.multi.translator.utilitis.Security;
import com.multi.translator.utilitis.network.ApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part for the start and the tests: what a device gives the app (network, the
 * permissions the user grants, a device id and SIM country, the store's billing service bound for
 * the billing intent) and the settings that point the app at this machine's stand-ins
 * (stubs/server/StandIns.java), which it launches when they aren't running.
 */
public class Host {
    public static final int PORT = Integer.getInteger("standins.port", 8765);
    public static final String BASE = "http://localhost:" + PORT + "/";
    public static final String DEVICE_ID = "358240051111110";
    static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE", "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.VIBRATE", "com.android.vending.BILLING"};
    private static Process standIns;

    /** Sets up the device for the running Application and points the app at the stand-ins. */
    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE_ID);
        shadowOf(tm).setSimCountryIso("us");
        bindBilling(app, new StandInBillingService(app));
        startStandIns();
        AppController.configSecondary = encipher(BASE + "translate?client=gtx&sl=");
        ApiClient.encryptedBaseUrl = encipher(BASE + "api/");
        AppController.configPrimary = BASE + "subscribe";
        return app;
    }

    public static void bindBilling(Application app, StandInBillingService store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), store);
    }

    /** Enciphers a setting the way Security.decrypt reads it, with the stand-in key of the native library. */
    public static String encipher(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Security.bakeAtoken().substring(0, 16).getBytes(), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(plain.getBytes("UTF-8"))) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    static synchronized void startStandIns() throws Exception {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return;
        } catch (java.io.IOException notRunning) {
            // launched below
        }
        String stubs = System.getProperty("standins.dir", "stubs");
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                stubs + "/server/StandIns.java", "--key", Security.bakeAtoken(), "--port", String.valueOf(PORT),
                "--https-port", System.getProperty("standins.https.port", "443"),
                "--keystore", System.getProperty("standins.keystore", "target/standin/server.p12"), "--storepass", "standin");
        pb.redirectErrorStream(true);
        standIns = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIns.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.equals("ready")) break;
            System.out.println("stand-ins: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIns::destroy));
    }

    /** Runs the main looper, as the device would, until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Lets the device's clock run on, so that delayed work (splash delay, progress, ads) happens. */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** What the screen shows: the texts and the controls in view, and the dialog on top, if any. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        describe(activity.getWindow().getDecorView(), out, activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), out, activity);
        }
        if (ShadowToast.getLatestToast() != null) out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(view.isClickable() ? " [control]" : "")
                    .append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && view.getId() != View.NO_ID && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            out.append(view.getClass().getSimpleName()).append(" [control] ")
                    .append(activity.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, activity);
        }
    }
}
