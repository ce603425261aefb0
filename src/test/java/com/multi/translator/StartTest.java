/*
 * Robolectric tests of app start. The splash screen hands over to MainActivity after a delay and
 * finishes itself. With no active network, the splash instead shows a dialog: its positive button
 * checks again and shows a fresh dialog, and its negative button finishes the splash without
 * starting anything.
 */
package com.multi.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.multi.translator.activities.MainActivity;
import com.multi.translator.activities.SplashActivity;
import com.multi.translator.utilitis.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
    }

    @Test
    public void splashLeadsToMainWithThreeTabsAndSyncedScans() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the clock 2100 ms so the splash's delayed hand-over has run before the started
        // activity is read.
        Host.idleFor(2100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // -1 serves as a marker: the wait below ends once the header label shows anything else,
        // which means the count has been synced.
        AppUtils.scanCount = -1;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
        TextView scans = ((android.support.design.widget.NavigationView) main.findViewById(R.id.navigationDrawer)).getHeaderView(0).findViewById(R.id.scanCount);
        // Polls for up to 20 s; a label still showing -1 at the deadline fails the assertion.
        assertTrue(Host.idleUntil(() -> !scans.getText().toString().equals("-1"), 20000));
    }

    @Test
    public void noNetworkShowsDialogWhoseRetryChecksAgainAndCancelCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash treat the device as offline and show the dialog
        // instead of moving on.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Retry must build a new dialog rather than reshow the old one, and the splash stays open
        // while it does.
        assertTrue(again != dialog && again.isShowing());
        assertFalse(splash.isFinishing());

        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(100);
        assertTrue(splash.isFinishing());
        // Cancel finishes the splash without ever starting MainActivity.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
