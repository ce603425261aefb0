/*
 * Static helpers and app-wide mutable settings for the translator. The helpers cover per-setting
 * SharedPreferences flags, language persistence, analytics logging, keyboard and vibration
 * control, camera capture, and Play Store, share and email intents. Each setting lives in its own
 * preferences file under one key, and every write uses apply(). The public static fields act as
 * process-wide state that any class can read or change.
 */
package com.multi.translator.utilitis;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.multi.translator.R;

import java.util.Locale;

public class AppUtils {


    public static int defaultPriority = Notification.PRIORITY_MAX;
    public static int maxRetries = 5;
    public static int defaultMode = 1;
    public static String interstitialAdUnitId = "";

    /**
     * Permission groups, each passed as one array to a runtime permission request.
     */
    public static String [] cameraPermissions = {Manifest.permission.CAMERA};
    public static String [] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Mutable static state shared by the whole process; it is lost when the process dies and is
     * not persisted here.
     */
    public static boolean adsEnabled = false;
    public static int scanCount = 0;
    public static int rewardScans = 0;

    public static String verifyUrlEncoded = "aHR0cDovL2FwcHMudGVhbXdoeXBoeS5vbmxpbmUvVHJhbnNsYXRlL0NhbWVyYVRyYW5zbGF0b3IvdjIvdmVyaWZ5LnBocA==";
    public static String secondaryConfigText = "67F0758F72D22B0256ABAFC61F241A138EF16188992B041499CAEE2A2B93C15D0B399598AEC37BB47E93CF7697EB81CFEF896BA3A0F4D0E851FD8CBF08D2168F42DB9484A72F208AEC24073A1C00DA5D";
    public static String adsUrlEncoded = "aHR0cDovL2FwcHMud2h5cGh5aW5mb3RlY2guY29tL1RyYW5zbGF0ZS92Mi9hZHNfYWxsLnBocA==";

    public static String keyUrlEncoded = "aHR0cDovL2FwcHMudGVhbXdoeXBoeS5vbmxpbmUvVHJhbnNsYXRlL0NhbWVyYVRyYW5zbGF0b3IvdjIvZ2V0a2V5LnBocA==";

    public static String versionUrlEncoded = "aHR0cDovL2FwcHMud2h5cGh5aW5mb3RlY2guY29tL1RyYW5zbGF0ZS9DYW1lcmFUcmFuc2xhdG9yL3YyL2dldFZlcnNpb24ucGhw";
    public static String senaryConfigText = "7F6D190404B14C98DBCA2326E47A24A863648D52DCAC0ABC4324E2E5A0DBC9397817FF9398A67DDBF624A6442995A35E8243696373CEAF0E6E918C6620BDE191";
    public static String septenaryConfigText = "AB622A3783194CDDD011E4B9F4213A1C1ACF1EDF62E2BC906267F6EACFA4C087C83C9D72991E1E46D2F9DB2BB5EC091E";

    /**
     * Logs the saved source language as its display name in the device language. When nothing has
     * been saved yet, the code is "default", and getDisplayLanguage returns that unknown code
     * unchanged.
     */
    public static void logLanguageEvent(Activity context, String eventName){
        String lang = getSourceLanguage(context);
        Locale locale = new Locale(lang);

        Answers.getInstance().logCustom(new CustomEvent(eventName)
                .putCustomAttribute("lang", locale.getDisplayLanguage()));
    }


    /**
     * Converts a two-letter country into regional-indicator code points. For example, 'U' (0x55)
     * minus 0x41 is 20, and adding 0x1F1E6 gives 0x1F1FA. "US" therefore yields the pair that
     * renders as the US flag. The method assumes uppercase A–Z, as Locale.getCountry returns; a
     * country shorter than two characters throws StringIndexOutOfBoundsException.
     */
    public static String countryFlagEmoji(Locale locale) {
        String country = locale.getCountry();
        int a = Character.codePointAt(country, 0) - 0x41 + 0x1F1E6;
        int b = Character.codePointAt(country, 1) - 0x41 + 0x1F1E6;
        return new String(Character.toChars(a)) + new String(Character.toChars(b));
    }


    /**
     * TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission.
     */
    public static String getDeviceId(Context context){
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    /**
     * Stored in "rate_pref" under "dontshowagain". isRateDialogHidden defaults to false, so the
     * dialog counts as not hidden until this is called with true.
     */
    public static void setRateDialogHidden(Context context, Boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("rate_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("dontshowagain", value);
        editor.apply();
    }

    public static Boolean isRateDialogHidden(Context context){
        SharedPreferences preferences = context.getSharedPreferences("rate_pref", Context.MODE_PRIVATE);
        return preferences.getBoolean("dontshowagain", false);
    }

    public static void saveTargetLanguage(Context context, String value){
        // apply() writes to disk asynchronously, but the new value is visible to getTargetLanguage
        // at once.
        Log.e("Utils", "saveTarget: " + value );
        SharedPreferences target = context.getSharedPreferences("target_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = target.edit();
        editor.putString("TARGET", value);
        editor.apply();
    }

    public static String getTargetLanguage(Context context){
        SharedPreferences target = context.getSharedPreferences("target_pref", Context.MODE_PRIVATE);
        // Returns "default" until a target language has been saved; getSourceLanguage below
        // follows the same rule.
        return target.getString("TARGET", "default");
    }

    public static void saveSourceLanguage(Context context, String value){
        SharedPreferences source = context.getSharedPreferences("source_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = source.edit();
        editor.putString("SOURCE", value);
        editor.apply();
    }

    public static String getSourceLanguage(Context context){
        SharedPreferences source = context.getSharedPreferences("source_pref", Context.MODE_PRIVATE);
        return source.getString("SOURCE", "default");
    }

    public static void setVibrateEnabled(Context context, boolean value){
        SharedPreferences vibrate = context.getSharedPreferences("vibrate_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = vibrate.edit();
        editor.putBoolean("VIBRATE", value);
        editor.apply();
    }

    public static boolean isVibrateEnabled(Context context){
        SharedPreferences vibrate = context.getSharedPreferences("vibrate_pref", Context.MODE_PRIVATE);
        // Vibration, history, notifications and instant mode all default to enabled when never
        // set.
        return vibrate.getBoolean("VIBRATE", true);
    }

    public static void setHistoryEnabled(Context context, boolean value){
        SharedPreferences history = context.getSharedPreferences("history_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = history.edit();
        editor.putBoolean("HISTORY", value);
        editor.apply();
    }

    public static boolean isHistoryEnabled(Context context){
        SharedPreferences history = context.getSharedPreferences("history_pref", Context.MODE_PRIVATE);
        return history.getBoolean("HISTORY", true);
    }

    public static void setNotificationEnabled(Context context, boolean value){
        SharedPreferences notification = context.getSharedPreferences("notif_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notification.edit();
        editor.putBoolean("NOTIFICATION", value);
        editor.apply();
    }

    public static boolean isNotificationEnabled(Context context){
        SharedPreferences notification = context.getSharedPreferences("notif_pref", Context.MODE_PRIVATE);
        return notification.getBoolean("NOTIFICATION", true);
    }

    public static void hideKeyboard(Activity activity) {
        // Only when some view has focus
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setInstantEnabled(Context context, boolean value){
        SharedPreferences instant = context.getSharedPreferences("instant_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = instant.edit();
        editor.putBoolean("INSTANT", value);
        editor.apply();
    }

    public static boolean isInstantEnabled(Context context){
        SharedPreferences instant = context.getSharedPreferences("instant_pref", Context.MODE_PRIVATE);
        return instant.getBoolean("INSTANT", true);
    }


    /**
     * Inserts an empty MediaStore row first and passes its URI as EXTRA_OUTPUT, so the camera
     * writes the photo there. The returned URI is what the caller reads back in onActivityResult.
     */
    public static Uri captureImage(Activity activity, int requestCode){
        ContentValues value = new ContentValues();
        value.put(MediaStore.Images.Media.TITLE, "New_Picture");
        value.put(MediaStore.Images.Media.DESCRIPTION,activity.getString(R.string.app_name));
        Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            activity.startActivityForResult(cameraIntent, requestCode);
            return imageUri;
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
            // When no camera app exists, the placeholder row is deleted so no empty image entry
            // stays behind, and the method returns null.
            activity.getContentResolver().delete(imageUri, null, null);
            Toast.makeText(activity, "Couldn't not load image Please select Other one." ,Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    public static void vibrateDevice(Activity activity){
        Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE) ;
        // Vibrates for 50 ms; the app needs the VIBRATE permission.
        vibe.vibrate(50);
    }

    public static void openDeveloperPage(Context context, String developerId){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback shows a chooser for the same web address instead of launching it
            // directly.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId));
            context.startActivity(Intent.createChooser(intent,"Open In"));
        }
    }

    public static void openAppInStore(Activity activity, String packageName) {
        try {
            // Tries the Play Store app through the market scheme first, and falls back to the web
            // store page through a chooser when no app handles market links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            activity.startActivity(Intent.createChooser(intent,"Open In"));
        }
    }


    public static void shareApp(Activity activity){
        // For example, for the app name "X" the shared text is "Download X Now.", a blank line,
        // then the store address built from this app's own package name.
        String sub = "Download " + activity.getString(R.string.app_name) + " Now.\n\n";
        Uri site = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sub + site);
        activity.startActivity(Intent.createChooser(shareIntent,"Share on"));
    }

    public static void sendFeedbackEmail(Activity activity, String subject){

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto","feedback@support.example", null));
        // The app name is appended in brackets, so the subject "Bug" becomes "Bug [app name]".
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject+ " [" + activity.getString(R.string.app_name)+"]");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(emailIntent, "Choose App"));
    }

    /**
     * Returns the first 16 characters. Input shorter than 16 characters throws
     * StringIndexOutOfBoundsException. Security uses the result as an AES key, which is 16 bytes
     * for ASCII text.
     */
    public static String truncateTo16(String input)
    {
        return input.substring(0,16);
    }


}
