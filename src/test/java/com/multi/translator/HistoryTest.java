/*
 * Drives the app's history, favourites, language picker, navigation drawer and back-button flows
 * through Robolectric, checking both what the screens show and what the database holds. Each test
 * starts from the application that Host.setUp returns, with a FavoritesHelper on that same
 * application, so history and bookmarks can be read straight from storage. The static helpers open
 * each screen from the intent the previous screen started, let queued work run for a fixed time,
 * and match text against Host.screen's dump of the view tree. The translate helper needs a running
 * MainActivity, and it waits up to 30 s for each result.
 */
package com.multi.translator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.design.widget.*;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.multi.translator.activities.*;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.utilitis.AppUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    Application app;
    /**
     * Built on the same application as the activities, so reads here see what the screens wrote.
     */
    FavoritesHelper db;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from whatever state Host.setUp sets up and
        // gets a new helper on that application.
        app = Host.setUp();
        db = new FavoritesHelper(app);
    }

    static MainActivity main() {
        // Opens MainActivity with no intent; open then idles 2500 ms for it instead of the usual
        // 100 ms.
        return open(MainActivity.class, null);
    }

    static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigationDrawer)).getMenu();
    }

    static Intent next() {
        // Removes and returns the next activity start recorded for the whole application, so each
        // call consumes one intent, and it returns null once none is pending, which the home item
        // check relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before the fixed idle lets its
        // queued work run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idleFor(type == MainActivity.class ? 2500 : 100);
        return activity;
    }

    static View row(Activity activity, int list, int index) {
        // A RecyclerView holds only laid-out rows, so index is a visible position and a row beyond
        // the last one gives null.
        return ((RecyclerView) activity.findViewById(list)).getChildAt(index);
    }

    static String extras(Intent intent, String... keys) {
        // Builds a pipe-joined key from the target's short class name and each extra in the order
        // asked for, with a missing extra shown as null; FROM=WORD and TEXT=good morning give
        // ".activities.TranslateActivity|WORD|good morning".
        String all = intent.getComponent().getShortClassName();
        for (String key : keys) all += "|" + intent.getStringExtra(key);
        return all;
    }

    /** Types the text on the translate screen and sends it, English to Spanish, to the stand-in server. */
    static void translate(MainActivity main, String text) throws Exception {
        // The languages are stored before the card is tapped, so the translate screen opens set to
        // English and Spanish.
        AppUtils.saveSourceLanguage(main, "en");
        AppUtils.saveTargetLanguage(main, "es");
        main.findViewById(R.id.mainFrame).performClick();
        TranslateActivity translate = open(TranslateActivity.class, next());
        ((EditText) translate.findViewById(R.id.et_target)).setText(text);
        translate.findViewById(R.id.fab).performClick();
        // Waits for the result view to fill, so the next call cannot start before this translation
        // has finished.
        assertTrue(Host.idleUntil(() -> ((TextView) translate.findViewById(R.id.tv_result)).length() > 0, 30000));
    }

    @Test
    public void historyListsStarsDeletesOpensAndClosesAfterTheAd() throws Exception {
        MainActivity main = main();
        translate(main, "good morning");
        translate(main, "thank you");
        // The drawer item only records a start of HistoryActivity, and open builds the screen from
        // that intent.
        drawer(main).performIdentifierAction(R.id.nav_history, 0);
        HistoryActivity history = open(HistoryActivity.class, next());
        String screen = Host.screen(history);
        // Host.screen puts each view's class and text on its own line, so a row's source text and
        // its translation show up as adjacent lines.
        assertTrue(screen, screen.contains("good morning\nTextView: buenos días") && screen.contains("thank you"));

        View first = row(history, R.id.itemList, 0);
        // The first star tap adds a bookmark whose getSourceLang holds the row's source text, and
        // the second tap removes it, leaving no bookmarks.
        first.findViewById(R.id.star).performClick();
        assertEquals("good morning", db.getBookmarks().get(0).getSourceLang());
        first.findViewById(R.id.star).performClick();
        assertEquals(0, db.getBookmarks().size());

        // Tapping the row reopens the translate screen with FROM=WORD, the text, its translation
        // and both language codes.
        first.performClick();
        assertEquals(".activities.TranslateActivity|WORD|good morning|buenos días|en|es",
                extras(next(), "FROM", "TEXT", "TRANSLATED", "SOURCE", "TARGET"));

        first.findViewById(R.id.delete).performClick();
        // Two translations were made and two quick taps land on the same row, so exactly one entry
        // must remain afterwards.
        first.findViewById(R.id.delete).performClick();   // a second tap before the list settles
        Host.idleFor(100);
        assertEquals(1, db.getHistory().size());
        assertFalse(Host.screen(history).contains("good morning"));

        // The menu's delete clears whatever history is left, and the list then shows its empty
        // text.
        shadowOf(history).clickMenuItem(R.id.delete);
        Host.idleFor(100);
        assertEquals(0, db.getHistory().size());
        assertTrue(Host.screen(history).contains("No history yet"));

        history.onBackPressed();
        // Back does not finish the screen at once: it is still open right after the call and
        // finishes only once 100 ms of queued work has run.
        assertFalse(history.isFinishing());
        Host.idleFor(100);
        assertTrue(history.isFinishing());
    }

    @Test
    public void favouritesRefreshWhenShownOpenAndLoseTheirStar() throws Exception {
        db.addBookmark("good morning", "buenos días", "en", "es");
        // The same bookmark is added twice before the screen opens, and the list below must show
        // it only once.
        db.addBookmark("good morning", "buenos días", "en", "es");
        MainActivity main = main();
        // Added after MainActivity is built, so it appears only if the favourites tab reloads its
        // list when it is selected.
        db.addBookmark("thank you", "gracias", "en", "es");
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        Host.idleFor(100);
        String screen = Host.screen(main);
        // indexOf equals lastIndexOf only when the text occurs exactly once on screen.
        assertTrue(screen, screen.contains("thank you") && screen.indexOf("good morning") == screen.lastIndexOf("good morning"));

        row(main, R.id.wordList, 0).performClick();
        assertEquals(".activities.TranslateActivity|WORD|good morning", extras(next(), "FROM", "TEXT"));

        // Each pass unstars the top row with two quick taps; the first pass must leave thank you,
        // and the second must empty the list down to its placeholder, with good morning gone both
        // times.
        for (String left : new String[]{"thank you", "No favourites yet"}) {
            View star = row(main, R.id.wordList, 0).findViewById(R.id.star);
            star.performClick();
            star.performClick();   // a second tap before the list settles
            Host.idleFor(100);
            screen = Host.screen(main);
            assertTrue(screen, screen.contains(left) && !screen.contains("good morning"));
        }
        assertEquals(0, db.getBookmarks().size());
    }

    @Test
    public void languagesListSearchStoreAndRemember() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.source_lg).performClick();
        LanguageActivity source = open(LanguageActivity.class, next());
        assertEquals(View.GONE, source.findViewById(R.id.rv_recent).getVisibility());
        // The full list opens with an Auto Detect entry ahead of the languages.
        assertTrue(Host.screen(source).contains("AA\nAppCompatTextView: Auto Detect\nAppCompatTextView: 🇸🇦\nAppCompatTextView: Arabic"));
        source.findViewById(R.id.search_button).performClick();
        ((EditText) source.findViewById(R.id.search_src_text)).setText("span");
        Host.idleFor(100);
        // The span search leaves Spanish as the first row, and picking it stores es as the source
        // and closes the picker.
        row(source, R.id.rv_all, 0).performClick();
        assertTrue(source.isFinishing());
        assertEquals("es", AppUtils.getSourceLanguage(app));

        // FROM=TARGET opens the picker for the target language, and the Spanish picked a moment
        // ago now shows under Recent.
        LanguageActivity target = open(LanguageActivity.class, new Intent(app, LanguageActivity.class).putExtra("FROM", "TARGET"));
        assertTrue(Host.screen(target).contains("Recent\nAppCompatTextView: 🇪🇸\nAppCompatTextView: Spanish"));
        target.findViewById(R.id.search_button).performClick();
        ((EditText) target.findViewById(R.id.search_src_text)).setText("zzz");
        Host.idleFor(100);
        assertEquals(0, ((ViewGroup) target.findViewById(R.id.rv_all)).getChildCount());
        // A query that matches nothing leaves the full list empty, but the recent row still works
        // and sets the target to es.
        row(target, R.id.rv_recent, 0).performClick();
        assertTrue(target.isFinishing());
        assertEquals("es", AppUtils.getTargetLanguage(app));
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        Menu nav = drawer(main());
        // Each expected fragment is searched for in the started intent's URI and, when that intent
        // wraps another, in the inner intent's URI and extras as well, so text carried by a
        // wrapped intent is found too.
        String[] expected = {"HistoryActivity", "ProPacks", "market://details?id=com.multi.translator",
                "Download Multi Translator Now", "Support Request[" + Host.DEVICE_ID + "]", "play.google.com/store/apps/developer"};
        int[] items = {R.id.nav_history, R.id.nav_pro, R.id.nav_rate, R.id.nav_share, R.id.nav_support, R.id.nav_more};
        for (int i = 0; i < items.length; i++) {
            nav.performIdentifierAction(items[i], 0);
            Host.idleFor(100);
            Intent started = next();
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            String all = started.toUri(0) + (inner == null ? "" : inner.toUri(0) + inner.getExtras());
            assertTrue(all, all.contains(expected[i]));
        }
        // Home starts no screen, so next finds nothing pending.
        nav.performIdentifierAction(R.id.nav_home, 0);
        assertNull(next());
    }

    /** Drawing, which runs the drawer's slide (the host's part). */
    static void frames(DrawerLayout drawer) {
        // Forty computeScroll steps with 20 ms of idle each give the drawer about 800 ms to finish
        // sliding open or shut.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            Host.idleFor(20);
        }
    }

    @Test
    public void backClosesTheDrawerThenAsksForARatingThenExits() throws Exception {
        MainActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        ViewGroup toolbar = main.findViewById(R.id.toolBar);
        // The toolbar's navigation button is its ImageButton child, and clicking it opens the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes it and no rating dialog appears.
        main.onBackPressed();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(Host.screen(main).contains("Rate Multi Translator"));

        // A second back, with the drawer now shut, asks for a rating, and the neutral button leads
        // to thanks and then exit.
        main.onBackPressed();
        assertTrue(Host.screen(main).contains("Rate Multi Translator"));
        press(DialogInterface.BUTTON_NEUTRAL);
        thanksThenExit(main);

        // A fresh MainActivity asks again on its first back, and the positive button opens the
        // store page.
        MainActivity again = main();
        again.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.multi.translator", next().getDataString());
        // Once rated, back skips the rating dialog and goes straight to thanks and exit.
        again.onBackPressed();
        Host.idleFor(100);
        assertFalse(Host.screen(again).contains("Rate Multi Translator"));
        thanksThenExit(again);
    }

    static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Host.idleFor(100);
    }

    static void thanksThenExit(MainActivity main) {
        // The thanks text must be showing first, and the activity must be finishing within 600 ms
        // of idle time.
        assertTrue(Host.screen(main).contains("Thank you!"));
        Host.idleFor(600);
        assertTrue(main.isFinishing());
    }
}
