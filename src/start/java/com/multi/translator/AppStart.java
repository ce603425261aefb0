package com.multi.translator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.multi.translator.activities.MainActivity;
import com.multi.translator.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric the way Android does (the Application, the launcher
 * SplashActivity, and after its delay the MainActivity it starts) and prints what each screen shows.
 * Run it with the README's start command; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println(Host.screen(splash));
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Host.idleFor(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("The splash screen started nothing.");
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.idleUntil(() -> false, 3000);
        Host.idleFor(2500);
        System.out.println(Host.screen(main));
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        System.out.println("Tabs: " + tabs.getTabCount());
        NavigationView drawer = main.findViewById(R.id.navigationDrawer);
        System.out.println("-- drawer header --");
        for (int id : new int[]{R.id.scanCount, R.id.reward, R.id.buy}) {
            System.out.println(((TextView) drawer.getHeaderView(0).findViewById(id)).getText());
        }
    }
}
