/*
 * Sets up process-wide state when the app starts: crash reporting, the interstitial ad unit id,
 * the security and language helpers, a set of configuration strings and one interstitial ad
 * object. Other code reaches this state through static members or getInstance(), and Volley
 * requests all go through one lazily created queue. Ads follow a load-then-show cycle: loadAd
 * fills the shared ad, then showAd or showAdThen displays it and installs the listener that
 * decides what happens when it closes.
 */
package com.multi.translator;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.multi.translator.c.CompletionCallback;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.LanguageManager;
import com.multi.translator.utilitis.Security;

import java.io.UnsupportedEncodingException;

public class AppController extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the Application object has been created.
     */
    private static AppController instance;
    private RequestQueue requestQueue;
    /**
     * One ad object for the whole process, built in onCreate; loadAd, showAd and showAdThen all
     * use it, so they find it null if called before onCreate runs.
     */
    static InterstitialAd interstitialAd;
    /**
     * Filled once in onCreate: four of these are Base64-decoded from AppUtils constants as UTF-8
     * text, and three are copied from AppUtils unchanged.
     */
    public static String configPrimary;
    public static String configSecondary;
    public static String configTertiary ;
    public static String configQuinary;
    public static String configQuaternary;
    public static String configSenary;
    public static String configSeptenary;


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Must be assigned before setAdUnitId below, which reads AppUtils.interstitialAdUnitId
        // instead of the resource.
        AppUtils.interstitialAdUnitId=getString(R.string.interstitial);
        instance = this;
        Security.initialize(this);

        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // fire; if it did, the fields after the failing line would stay null.
        try {
            configPrimary=new String(Base64.decode(AppUtils.verifyUrlEncoded, Base64.DEFAULT), "UTF-8");
            configSecondary=AppUtils.secondaryConfigText;
            configTertiary=new String(Base64.decode(AppUtils.adsUrlEncoded, Base64.DEFAULT), "UTF-8");
            configQuinary =new String(Base64.decode(AppUtils.keyUrlEncoded, Base64.DEFAULT), "UTF-8");
            configQuaternary =new String(Base64.decode(AppUtils.versionUrlEncoded, Base64.DEFAULT), "UTF-8");
            configSenary =AppUtils.senaryConfigText;
            configSeptenary=AppUtils.septenaryConfigText;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        interstitialAd=new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(AppUtils.interstitialAdUnitId);

        LanguageManager.initialize(this);

    }
    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Built on first use from the application context rather than an activity, so this one queue
     * outlives any screen and is shared by every addToRequestQueue call.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {

        getRequestQueue().add(req);
    }
    /**
     * Starts loading the shared ad; showAd and showAdThen display it only once isLoaded() reports
     * true, so this must run some time beforehand.
     */
    public static void loadAd(){
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
    }

    public static void showAd() {

        Log.e("DEBUG", "showAd: ");
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            Log.e("DEBUG", "showAd: Ad called..");
        }
        // Set after the show call and replaced on every call, so whichever of showAd or showAdThen
        // ran last decides what onAdClosed() does.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloading on close gets the next ad ready for a later show call.
                loadAd();
            }
        });
    }

    /**
     * When interstitialAd.isLoaded() is false the callback runs at once; otherwise it runs from the
     * listener's onAdClosed().
     */
    public static void showAdThen(final CompletionCallback callback){
        if (interstitialAd.isLoaded()) {
            Log.e("ADSDEBUG", "loaded.. ");
            interstitialAd.show();
        }else {
            Log.e("ADSDEBUG", "not loaded.. ");
            callback.onComplete();
        }


        // Unlike the listener in showAd, this one does not call loadAd, so the next ad has to be
        // loaded elsewhere.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                callback.onComplete();
            }
        });
    }



}
