/*
 * Builds the settings screen: it inflates the layout, sets four switches from the values AppUtils
 * has stored, shows the app version, and then attaches listeners. Each switch listener writes its
 * flag back through AppUtils. The instant switch also posts or removes an ongoing notification
 * that opens InstantTranslate. The notification switch also sends a subscribe or unsubscribe
 * request to AppController.configPrimary. Subscribe and unsubscribe send the same three fields, so
 * the server tells them apart only by the "country" value. The two clear links wipe history or
 * bookmarks through a FavoritesHelper.
 */
package com.multi.translator.b;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.activities.InstantTranslate;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.utilitis.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends Fragment {
    /**
     * These views are looked up only in onCreateView() and are read later by the listeners, so nothing here
     * should run before onCreateView() has returned.
     */
    SwitchCompat vibrateSwitch, historySwitch, notifSwitch, instantSwitch;
    TextView clearHistoryText, clearBookmarkText, versionText;
    /**
     * Shared by both clear actions, which run at once on a tap with no confirmation step.
     */
    FavoritesHelper database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment framework attach the view to the container, so it is not
        // added twice.
        View v = inflater.inflate(R.layout.settings_fragments, container, false);
        database = new FavoritesHelper(getContext());

        vibrateSwitch = (SwitchCompat) v.findViewById(R.id.vibrate_switch);
        historySwitch = (SwitchCompat) v.findViewById(R.id.history_switch);
        notifSwitch = (SwitchCompat) v.findViewById(R.id.notif_switch);
        instantSwitch = (SwitchCompat) v.findViewById(R.id.instant_switch);
        versionText = (TextView) v.findViewById(R.id.version);
        clearHistoryText = (TextView) v.findViewById(R.id.clear_history);
        clearBookmarkText = (TextView) v.findViewById(R.id.clear_bookmark);
        // The switches are set before any listener is attached, so restoring saved state posts no
        // notification and sends no network request.
        vibrateSwitch.setChecked(AppUtils.isVibrateEnabled(getContext()));
        historySwitch.setChecked(AppUtils.isHistoryEnabled(getContext()));
        notifSwitch.setChecked(AppUtils.isNotificationEnabled(getContext()));
        instantSwitch.setChecked(AppUtils.isInstantEnabled(getContext()));
        try {
            // On success the label reads "V " plus versionName, so "1.2" shows as "V 1.2". If the
            // package lookup fails, the label keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText("V " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        instantSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The handler writes the flag and then reads it back, so it acts on the stored
                // value rather than on isChecked directly.
                AppUtils.setInstantEnabled(getContext(), isChecked);
                if (AppUtils.isInstantEnabled(getContext())) {
                    showNotification();
                } else {
                    cancelNotification();
                }
            }
        });
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("SettingsFragment", "onCheckedChanged: " + isChecked);
                AppUtils.setVibrateEnabled(getContext(), isChecked);
            }
        });
        historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("SettingsFragment", "onCheckedChanged: " + isChecked);
                AppUtils.setHistoryEnabled(getContext(), isChecked);
            }
        });
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("SettingsFragment", "onCheckedChanged: " + isChecked);
                AppUtils.setNotificationEnabled(getContext(), isChecked);
                // The same write-then-read pattern is used here: a stored true sends a subscribe
                // request, and anything else sends an unsubscribe request.
                if (AppUtils.isNotificationEnabled(getContext())) {
                    subscribe();
                } else {
                    unsubscribe();
                }
            }
        });

        clearHistoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast is shown right after the call returns, whatever the clear did.
                database.clearHistory();
                Toast.makeText(getActivity(), "History Cleared!", Toast.LENGTH_SHORT).show();
            }
        });

        clearBookmarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                database.clearBookmarks();
                Toast.makeText(getActivity(), "Bookmarks Cleared!", Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }

    /**
     * Posts notification id 1 on channel "4655". The notification launches InstantTranslate in a
     * new task when tapped.
     */
    public void showNotification() {
        Intent intent = new Intent(getActivity(), InstantTranslate.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // replaces its extras each time, so repeated toggles do not pile up intents.
        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                /*Notification builder*/
        NotificationChannel mChannel = null;
        // mChannel stays null below Android O, and every use of it sits behind the same version
        // check, so older devices never touch it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("4655", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_LOW);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
        }

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset settings the user has
            // changed, so calling this on every toggle is harmless.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        // The channel id passed here must match the one created above, or the notification will
        // not show on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), "4655")
                .setContentTitle((CharSequence) "Instant Translator")
                .setContentText("Tap to translate !")
                .setChannelId("4655")
                .setOngoing(true)
                .setContentIntent(pIntent)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_translate_black_24dp);
        // Id 1 is the value cancelNotification() removes; change both together.
        mNotificationManager.notify(1, builder.build());
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Posts the same form as subscribe(), but with "delete" as the country value, on the queue
     * AppController shares.
     */
    public void unsubscribe() {
        StringRequest request = new StringRequest(Request.Method.POST, AppController.configPrimary, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "Unsubscribed !", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", FirebaseInstanceId.getInstance().getToken());
                params.put("country", "delete");
                // The qualifier is not needed here. Inside this anonymous class the params method is
                // getParams(), so a bare getActivity() would also resolve to the fragment's method.
                params.put("packagename", SettingsFragment.this.getActivity().getPackageName());
                return params;
            }
        };
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                1,
                1.0f));
        requestQueue.add(request);
    }

    public void subscribe() {
        // The SIM's ISO country code is upper-cased, so "us" becomes "US". It is read once, when
        // the request is built, and captured by the params override.
        String countryCode = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        StringRequest request = new StringRequest(Request.Method.POST, AppController.configPrimary, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "Subscribed !", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", FirebaseInstanceId.getInstance().getToken());
                // This is the only field that differs from unsubscribe(). The token and the
                // package name are read when the params are built.
                params.put("country", countryCode);
                params.put("packagename", SettingsFragment.this.getActivity().getPackageName());
                return params;
            }
        };
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                1,
                1.0f));
        requestQueue.add(request);
    }
}
