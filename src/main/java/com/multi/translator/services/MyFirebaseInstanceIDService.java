/*
 * Firebase instance-ID service that runs on each registration-token refresh. It opens the default
 * shared preferences, reads the current token and stores the SIM country code in instance fields.
 */
package com.multi.translator.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    String token;
    String simCountry;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        token = FirebaseInstanceId.getInstance().getToken();
        Log.e("DEBUG", "onTokenRefresh");
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso returns a lowercase ISO code such as "us", which becomes "US" here; an
        // empty value stays empty.
        simCountry = manager.getSimCountryIso().toUpperCase();
    }

}
