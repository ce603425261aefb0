/*
 * Runs the app's main screen: a three-tab pager, a navigation drawer whose header shows the
 * remaining scan count, and a rewarded video ad that adds scans. On create it wires the views,
 * applies first-launch language defaults and may post the instant-translate notification. Once
 * READ_PHONE_STATE is granted, it posts the device id and SIM country to the users endpoint. That
 * reply sets the shared counters in AppUtils and the key in ImageFragment, may open the pro dialog
 * and schedules a version check. Rewards go from onRewarded to addScans, which posts the new total
 * and sets scansAdded so the next ad close shows a toast.
 */
package com.multi.translator.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.c.CompletionCallback;
import com.multi.translator.b.ImageFragment;
import com.multi.translator.b.SettingsFragment;
import com.multi.translator.b.StarFragment;
import com.multi.translator.d.AppConfig;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.Authenticator;
import com.multi.translator.utilitis.network.ApiClient;
import com.multi.translator.utilitis.network.ResponseCallback;
import com.multi.translator.utilitis.permission.PermissionGrantedListener;
import com.multi.translator.utilitis.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own drawer and rewarded-ad listener, so onCreate passes this to both.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RewardedVideoAdListener {
    ViewPager viewPager;
    TabLayout tabLayout;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    /**
     * Public and static, so any code can reach it; it is null until onCreate assigns it.
     */
    public static RewardedVideoAd rewardedVideoAd;
    Button rewardButton, buyButton;
    TextView scansText;
    /**
     * Set by addScans once the server confirms the new count, and cleared in
     * onRewardedVideoAdClosed after its toast, so each confirmed reward gives at most one toast.
     */
    boolean scansAdded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are initialised before the rewarded instance is requested and before
        // AppController.loadAd runs below.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolBar);

        // Runs before fetchUserData and addScans send their ApiClient.postWithToken requests.
        Authenticator.accesstoken(ApiClient.passToken);
        Authenticator.passingtoken();
        setSupportActionBar(toolbar);

        AppController.loadAd();
        navigationView = (NavigationView) findViewById(R.id.navigationDrawer);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_home);


        // All three views are looked up in the drawer's first header view; if the header lacks
        // reward, buy or scanCount, the lookups return null and the setOnClickListener calls below
        // throw.
        rewardButton = (Button) navigationView.getHeaderView(0).findViewById(R.id.reward);
        buyButton = (Button) navigationView.getHeaderView(0).findViewById(R.id.buy);
        scansText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.scanCount);

//Code For Reward Ads
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // Every rewarded-video callback comes to this activity, but only onRewarded and
        // onRewardedVideoAdClosed do any work.
        rewardedVideoAd.setRewardedVideoAdListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        setupPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates the tabs from the adapter, so icons can only be set after it;
        // positions 0 to 2 follow the order of addFragment calls in setupPager.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_translate_black_24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_star_white_24dp);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_settings_black_24dp);

        // First launch: detect the source language and translate into the device language
        if (AppUtils.getSourceLanguage(this).equals("default")) {
            AppUtils.saveSourceLanguage(this, "auto");
            AppUtils.saveTargetLanguage(this, Locale.getDefault().getLanguage());
        }
        // The notification is posted on each create while instant mode is on; the fixed notify id
        // makes a repeat replace the earlier one.
        if (AppUtils.isInstantEnabled(getApplicationContext())) {
            showScanNotification();
        }


        /******** REWARD AD ***********/
        loadRewardAd();

        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is shown only after the phone-state permission is granted; if it has not
                // loaded yet, the tap does nothing.
                new PermissionHelper(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}).requestPermissions(new PermissionGrantedListener() {
                    @Override
                    public void onPermissionsGranted() {
                        if (rewardedVideoAd.isLoaded())
                            rewardedVideoAd.show();
                    }
                });
            }

        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProPacks.class));
            }
        });


        // Syncing waits for the same permission because fetchUserData sends the device id.
        new PermissionHelper(this, new String[]{Manifest.permission.READ_PHONE_STATE}).requestPermissions(new PermissionGrantedListener() {
            @Override
            public void onPermissionsGranted() {
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("Retrieving Data....");
                progressDialog.show();
                progressDialog.setCancelable(false);

                fetchUserData();

                // The dialog closes after a fixed 2000 ms, not when the reply arrives, and the
                // toast appears at that moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Your Data is synced", Toast.LENGTH_SHORT).show();
                    }
                }, 2000);
            }
        });


    }

    /**
     * Requests a new rewarded ad with the unit id from the reward string resource; this runs on
     * create and again after each close, because a rewarded ad that has been shown cannot be shown
     * again.
     */
    private void loadRewardAd() {
        rewardedVideoAd.loadAd(getString(R.string.reward), new AdRequest.Builder().build());

    }

    /**
     * Posts an ongoing notification that the user cannot swipe away; tapping it opens
     * InstantTranslate. On Android O and later, a low-importance channel with id 4655 is created
     * first and the builder uses that id. On older versions the channel steps are skipped and
     * chan1 stays null.
     */
    public void showScanNotification() {

        Intent notificationIntent = new Intent(this, InstantTranslate.class);
        // CLEAR_TOP reuses an InstantTranslate already in the task and finishes the activities
        // above it, rather than stacking another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent that is updated on each
        // call.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationChannel chan1 = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            chan1 = new NotificationChannel("4655", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_LOW);

        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            chan1.enableVibration(true);
            chan1.enableLights(true);
            chan1.setLightColor(Color.RED);


        }
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // For an id that already exists, the system keeps the channel's first vibration and
            // light settings, so the values above only take effect when the channel is first
            // created.
            notifManager.createNotificationChannel(chan1);

        }


        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "4655");
        builder
                .setContentTitle((CharSequence) "Instant Translator")
                .setContentText("Tap to translate !")
                .setChannelId("4655")
                .setOngoing(true)
                .setContentIntent(intent)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_translate_black_24dp);


        // The id is fixed at 1, so each call replaces the notification that is already shown.
        notifManager.notify(1, builder.build());

    }

    /**
     * The order of the addFragment calls fixes the tab positions that onCreate gives icons to.
     */
    private void setupPager(ViewPager viewPager) {
        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());
        pageAdapter.addFragment(new ImageFragment());
        pageAdapter.addFragment(new StarFragment());
        pageAdapter.addFragment(new SettingsFragment());
        viewPager.setAdapter(pageAdapter);
    }

    /**
     * Every item, and any id not listed, ends by closing the drawer and returning true, which
     * shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home: {
                navigationView.setCheckedItem(R.id.nav_home);

                break;
            }
            case R.id.nav_rate: {
                AppUtils.openAppInStore(this, getPackageName());
                break;
            }
            case R.id.nav_share: {
                AppUtils.shareApp(this);
                break;
            }
            case R.id.nav_support: {
                // The mail subject includes the device id, so the mail is composed only after the
                // phone-state permission is granted.
                new PermissionHelper(this, new String[]{Manifest.permission.READ_PHONE_STATE}).requestPermissions(new PermissionGrantedListener() {
                    @Override
                    public void onPermissionsGranted() {
                        AppUtils.sendFeedbackEmail(MainActivity.this,
                                "Support Request[" + AppUtils.getDeviceId(getApplicationContext()) + "]");
                    }
                });
                break;
            }
            case R.id.nav_more: {

                AppUtils.openDeveloperPage(getApplicationContext(), "Example+Apps");
                break;
            }
            case R.id.nav_history: {
                startActivity(new Intent(this, HistoryActivity.class));
                break;
            }
            case R.id.nav_pro: {
                startActivity(new Intent(this, ProPacks.class));

                break;
            }
        }
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * Reloads at once so the next tap has an ad. The toast needs addScans to have finished: if the
     * server answers after the close, scansAdded is still false here, so no toast appears and the
     * flag stays set until a later close.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardAd();
        if (scansAdded) {
            Toast.makeText(this, R.string.rewards_scans_add, Toast.LENGTH_LONG).show();
            scansAdded = false;
        }


    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

        addScans(rewardItem.getAmount());


    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Load failures are ignored; isLoaded then stays false and the reward buttons do nothing until
     * a later load succeeds.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }


    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Pager adapter backed by a list of fragments: positions follow the order of addFragment
     * calls, and getItem returns the same instance that was added. FragmentPagerAdapter keeps
     * created fragments in the fragment manager, so getItem is only asked for positions it has not
     * created yet.
     */
    class PageAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In the support library, the superclass passes results on to this activity's fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for a rating when the user leaves. Rate now opens the store listing and stores the
     * hidden flag, so later back presses skip this dialog. Later goes through
     * AppController.showAdThen, shows the thanks view and finishes after 500 ms without storing
     * the flag, so the dialog comes back on the next exit.
     */
    private void showRateDialog() {

        new AlertDialog.Builder(this).setTitle(getString(R.string.rate) + " " + getString(R.string.app_name))
                .setMessage(getString(R.string.if_you_enjoy) + " " + getString(R.string.app_name) + " " + getString(R.string.please_take_a_moment))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openAppInStore(MainActivity.this, getPackageName());
                        AppUtils.setRateDialogHidden(getApplicationContext(), true);
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                AppController.showAdThen(new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        // The thanks view replaces the tabs and action bar for the 500 ms before
                        // finish.
                        findViewById(R.id.thanks).setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.GONE);
                        getSupportActionBar().hide();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                finish();
                            }
                        }, 500);
                    }
                });

            }
        }).create().show();
    }

    @Override
    public void onBackPressed() {
        // Looks up the same drawer id again instead of using the drawerLayout field.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Back first closes an open drawer; only when it is closed does it leave, either through
        // the rate dialog or, once that is hidden, through the same ad-then-thanks exit.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (!AppUtils.isRateDialogHidden(getApplicationContext())) {
                showRateDialog();
            } else {
                AppController.showAdThen(new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        findViewById(R.id.thanks).setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.GONE);
                        getSupportActionBar().hide();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Refreshes the header count each time the screen returns, for example after ProPacks has
     * changed AppUtils.scanCount, and marks home as checked again after History or Pro were
     * opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        navigationView.setCheckedItem(R.id.nav_home);
        scansText.setText(String.valueOf(AppUtils.scanCount));
    }

    /**
     * Compares the server version with this install's versionCode, and only a strictly greater
     * value opens UpdateActivity and closes this screen. For example, 12 against an installed 11
     * triggers it, while 11 or lower does nothing. NameNotFoundException for this app's own
     * package is only logged.
     */
    public void checkForUpdate(int newVersion) {
        int oldVersion;
        try {
            oldVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (newVersion > oldVersion) {
                startActivity(new Intent(this, UpdateActivity.class));
                finish();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends this device's id and SIM country to the users endpoint and loads the returned
     * settings. The country is the SIM's ISO code upper-cased, for example "us" becomes "US";
     * without a telephony service it stays an empty string.
     */
    public void fetchUserData() {

        String countryCodeValue = "";
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCodeValue = tm.getSimCountryIso().toUpperCase();
        }
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AppUtils.getDeviceId(getApplicationContext()));
        params.put("country", countryCodeValue);

        ApiClient.postWithToken("users", params, new ResponseCallback() {
            @Override
            public void onResponse(String response, Gson gson) {

                // Parses with a new Gson rather than the one passed in. The scan count, reward
                // amount and key go into shared static fields; ProPacks reads rewardScans and
                // scanCount from them.
                final AppConfig appConfig = new Gson().fromJson(response, AppConfig.class);
                AppUtils.scanCount = appConfig.getScans();
                scansText.setText(String.valueOf(AppUtils.scanCount));
                AppUtils.rewardScans = appConfig.getReward();

                ImageFragment.encryptedValue = appConfig.getKey();

                // The version check runs 2500 ms later, after the pro dialog below may already be
                // open; if an update is needed, checkForUpdate finishes this activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForUpdate(appConfig.getVersion());
                    }
                }, 2500);
                // A count of zero or below offers a pro pack or a rewarded video.
                if (AppUtils.scanCount < 1) {
                    showProDialog();
                }
            }

            @Override
            public void onError() {

            }

        });
    }

    /**
     * Offers two ways to get scans: goPro opens ProPacks, and watchVideo shows the rewarded ad,
     * which leads to onRewarded and addScans. The goPro path dismisses the dialog at once; the
     * video path dismisses it only once the phone-state permission is granted.
     */
    public void showProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View proDialog = getLayoutInflater().inflate(R.layout.material_pro, null);
        builder.setView(proDialog);
        final AlertDialog dialog = builder.create();
        proDialog.findViewById(R.id.goPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, ProPacks.class));
            }
        });
        proDialog.findViewById(R.id.watchVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new PermissionHelper(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}).requestPermissions(new PermissionGrantedListener() {
                    @Override
                    public void onPermissionsGranted() {
                        dialog.dismiss();
                        if (rewardedVideoAd.isLoaded()) {
                            rewardedVideoAd.show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sends the new total, not the increment: the local count plus count, for example 2 plus 5
     * posts 7. The server's reply then overwrites the local count, so its value wins. Errors are
     * ignored, which leaves the count and scansAdded as they were.
     */
    public void addScans(int count) {
        int totalScans = AppUtils.scanCount + count;
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AppUtils.getDeviceId(getApplicationContext()));
        params.put("scans", String.valueOf(totalScans));

        ApiClient.postWithToken("users/update", params, new ResponseCallback() {

            @Override
            public void onResponse(String response, Gson gson) {
                final AppConfig appConfig = gson.fromJson(response, AppConfig.class);
                AppUtils.scanCount = appConfig.getScans();
                scansText.setText(String.valueOf(AppUtils.scanCount));
                scansAdded = true;

            }

            @Override
            public void onError() {

            }
        });

    }
}
