/*
 * Robolectric tests of TranslateActivity, opened as the main screen's card opens it, and
 * InstantTranslate, opened as the notification opens it, translating Spanish to English by default
 * through the app's request queue. The done counter rises each time a request on that queue
 * finishes. send() reads the counter before tapping, idles until it grows, and then reads the
 * shown result. The shared steps starToggles() and speaks() run against either activity, since the
 * two differ only in view ids and toast texts. Other tests cover picking languages in
 * LanguageActivity, copy and clear, speech in and out, the interstitial, the history and vibrate
 * settings, and failed answers.
 */
package com.multi.translator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.multi.translator.activities.InstantTranslate;
import com.multi.translator.activities.LanguageActivity;
import com.multi.translator.activities.TranslateActivity;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.utilitis.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** TranslateActivity and InstantTranslate against the translation stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    Application app;
    /**
     * Used to read the history and bookmark rows that the activities write.
     */
    FavoritesHelper db;
    /**
     * Number of requests finished on the app's shared queue; tests wait on it instead of on the
     * views.
     */
    int done;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        db = new FavoritesHelper(app);
        AppUtils.saveSourceLanguage(app, "es");
        AppUtils.saveTargetLanguage(app, "en");
        // Volley fires this listener for failed requests as well as answered ones, so waits end
        // even on errors.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> done++);
    }

    /** As the main screen's translate card opens it. */
    ActivityController<TranslateActivity> translate() {
        return Robolectric.buildActivity(TranslateActivity.class, new Intent(app, TranslateActivity.class).putExtra("FROM", "TRANSLATEFRAG")).setup();
    }

    /** As the "Instant Translator" notification opens it. */
    ActivityController<InstantTranslate> instant() {
        return Robolectric.buildActivity(InstantTranslate.class, new Intent(app, InstantTranslate.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
    }

    /** Types and taps send; returns the answers so far. */
    int tap(Activity a, String text) {
        // InstantTranslate takes text in source_et and sends with send; TranslateActivity takes
        // text in et_target and sends with fab.
        boolean instant = a instanceof InstantTranslate;
        ((TextView) a.findViewById(instant ? R.id.source_et : R.id.et_target)).setText(text);
        a.findViewById(instant ? R.id.send : R.id.fab).performClick();
        // send() treats this value as the count before the new request ends and waits for a larger
        // one.
        return done;
    }

    /** Types, taps and waits for the stand-in's answer; returns the result shown. */
    String send(Activity a, String text) throws Exception {
        int before = tap(a, text);
        // Waits up to 30 s for done to pass that count; the result view is read only after that.
        assertTrue(Host.idleUntil(() -> done > before, 30000));
        return text(a, a instanceof InstantTranslate ? R.id.result_tv : R.id.tv_result);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    long vibrated() {
        // Length of the requested vibration in milliseconds, or 0 when nothing vibrated.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Taps a language label and picks the named language in LanguageActivity as a user would. */
    void pick(Activity a, int label, String language) {
        a.findViewById(label).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class, next).setup().get();
        RecyclerView list = picker.findViewById(R.id.rv_all);
        // Walks the list one row at a time and stops once a click has finished the picker; if no
        // row matches the name, the final assertion fails.
        for (int i = 0; i < list.getAdapter().getItemCount() && !picker.isFinishing(); i++) {
            list.scrollToPosition(i);
            // Idling for 0 ms runs the pending layout, so the row just scrolled to has a view
            // holder.
            Host.idleFor(0);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.language)).getText().toString().equals(language)) row.performClick();
        }
        assertTrue(picker.isFinishing());
    }

    @Test
    public void typedSpanishComesBackInEnglishWithHistoryRowAndVibration() throws Exception {
        var t = translate().get();
        // With source es and target en from setUp, the typed "Hola mundo." comes back as "Hello
        // World.".
        assertEquals("Hello World.", send(t, "Hola mundo."));
        assertEquals(View.VISIBLE, vis(t, R.id.resultCard));
        // The send button's animation is cleared once the answer arrives.
        assertNull(t.findViewById(R.id.fab).getAnimation());
        // The history row holds the typed text in the field read by getSourceLang.
        assertEquals("Hola mundo.", db.getHistory().get(0).getSourceLang());
        // Vibrate is on by default, and a result vibrates for 50 ms.
        assertEquals(50, vibrated());
    }

    @Test
    public void starAddsThenRemovesTheFavourite() throws Exception {
        starToggles(translate().get());
    }

    void starToggles(Activity a) throws Exception {
        send(a, "Hola mundo.");
        a.findViewById(R.id.star).performClick();
        // The bookmark holds the translated text in the field read by getTargetLang.
        assertEquals("Hello World.", db.getBookmarks().get(0).getTargetLang());
        a.findViewById(R.id.star).performClick();
        assertTrue(db.getBookmarks().isEmpty());
    }

    @Test
    public void copyAndClearSourceAndTarget() throws Exception {
        var t = translate().get();
        send(t, "Hola mundo.");
        t.findViewById(R.id.source_copy).performClick();
        assertEquals("Hola mundo.", clip());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.target_copy).performClick();
        assertEquals("Hello World.", clip());
        t.findViewById(R.id.clear_source).performClick();
        t.findViewById(R.id.clear_target).performClick();
        assertEquals("", text(t, R.id.et_target) + text(t, R.id.tv_result));
    }

    @Test
    public void speaksTheResultOrSaysTheLanguageIsNotSupported() throws Exception {
        speaks(translate().get(), "Language not supported");
    }

    void speaks(Activity a, String notSupported) throws Exception {
        // Only English is marked available for speech, so once the target changes to German,
        // speaking takes the not-supported path.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        send(a, "Hola mundo.");
        a.findViewById(R.id.speak_out).performClick();
        assertEquals("Hello World.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The saved target changes without a new translation, which shows that speech reads the
        // saved language at the moment of the click.
        AppUtils.saveTargetLanguage(app, "de");
        a.findViewById(R.id.speak_out).performClick();
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechRecognizerResultFillsTheInput() throws Exception {
        var t = translate().get();
        t.findViewById(R.id.speak).performClick();
        var asked = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The activity asks with request code 100, and receiveResult below answers that same
        // intent.
        assertEquals(100, asked.requestCode);
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("buenos días", "buenos dias")));
        shadowOf(t).receiveResult(asked.intent, Activity.RESULT_OK, said);
        // Only the first recognition candidate goes into the input.
        assertEquals("buenos días", text(t, R.id.et_target));
    }

    @Test
    public void labelsShowTheLanguagesChosenInLanguageActivity() throws Exception {
        var c = translate();
        pick(c.get(), R.id.source, "English");
        pick(c.get(), R.id.target, "Spanish");
        // Pausing and resuming makes the screen reload the saved languages into its labels.
        c.pause().resume();
        assertEquals("English Spanish", text(c.get(), R.id.source_lg) + " " + text(c.get(), R.id.target_lg));
        // The picks also saved en to es, so this send translates English to Spanish.
        assertEquals("Buenos días.", send(c.get(), "Good morning."));
    }

    @Test
    public void everyThirdResultShowsTheInterstitial() throws Exception {
        AppController.loadAd();
        var t = translate().get();
        // Each of the three sends is preceded by a check that nothing was shown, so the single
        // show must come with the third result.
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, shows());
            send(t, "Hola.");
        }
        assertEquals(1, shows());
    }

    int shows() {
        // Counts the log entries "show" under the InterstitialAd tag.
        return (int) ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.equals("show")).count();
    }

    @Test
    public void backAndUpCloseAfterTheAd() throws Exception {
        AppController.loadAd();
        var t = translate().get();
        // Back does not finish at once: the ad is shown first, and the activity finishes only
        // after 100 ms of idling.
        t.onBackPressed();
        assertFalse(t.isFinishing());
        Host.idleFor(100);
        assertTrue(t.isFinishing());
        assertEquals(1, shows());
        var up = translate().get();
        // The up arrow finishes at once, and it also shows the ad, which makes two shows in total.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(2, shows());
    }

    @Test
    public void wrongAndUnparsableBodiesLeaveNoResultAndNoHistory() throws Exception {
        var i = instant().get();
        assertEquals("Hello World.", send(i, "Hola mundo."));
        // Removes the row from the good answer so the final check sees only what the failing
        // answers added.
        db.clearHistory();
        // The answer for a French target is one the app rejects, so the result stays empty and an
        // error toast appears.
        AppUtils.saveTargetLanguage(app, "fr");
        var t = translate().get();
        assertEquals("", send(t, "Hola mundo."));
        assertEquals("Something went wrong! Please Try Again", ShadowToast.getTextOfLatestToast());
        assertNull(t.findViewById(R.id.fab).getAnimation());
        // The instant screen held the earlier good result, but on this failure it hides its card
        // instead of keeping that result.
        send(i, "Hola mundo.");
        assertEquals(View.GONE, vis(i, R.id.progressBar));
        assertEquals(View.GONE, vis(i, R.id.resultCard));   // not the old result
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // Points the secondary address, in its enciphered form, at api/ask, whose body cannot be
        // parsed as a translation.
        AppController.configSecondary = Host.encipher(Host.BASE + "api/ask?sl=");
        assertEquals("", send(t, "Hola mundo."));
        assertTrue(db.getHistory().isEmpty());
    }

    @Test
    public void networkFailureStopsTheSpinnersAndSaysSo() throws Exception {
        // Nothing listens on localhost port 1, so the request fails before any answer.
        AppController.configSecondary = Host.encipher("http://localhost:1/translate?sl=");
        var t = translate().get();
        send(t, "Hola mundo.");
        assertNull(t.findViewById(R.id.fab).getAnimation());
        assertEquals("Something went wrong! Please Try Again", ShadowToast.getTextOfLatestToast());
        var i = instant().get();
        send(i, "Hola mundo.");
        assertEquals(View.GONE, vis(i, R.id.progressBar));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void historyAndVibrateOffAddNoRowAndNoVibration() throws Exception {
        AppUtils.setHistoryEnabled(app, false);
        AppUtils.setVibrateEnabled(app, false);
        // With both settings off, results still show, but no history row is added and nothing
        // vibrates.
        assertEquals("Hello World.", send(translate().get(), "Hola mundo."));
        assertEquals("Hello World.", send(instant().get(), "Hola mundo."));
        assertTrue(db.getHistory().isEmpty());
        assertEquals(0, vibrated());
    }

    @Test
    public void instantSendShowsProgressThenTheResultCard() throws Exception {
        AppUtils.saveSourceLanguage(app, "en");
        AppUtils.saveTargetLanguage(app, "es");
        var i = instant().get();
        // Taps without waiting, so the progress bar shows and the card stays hidden until the
        // answer arrives.
        tap(i, " Good morning. ");
        assertEquals(View.VISIBLE, vis(i, R.id.progressBar));
        assertEquals(View.GONE, vis(i, R.id.resultCard));
        assertTrue(Host.idleUntil(() -> done > 0, 30000));
        // The shown result keeps the input's surrounding spaces, while the history row below holds
        // the trimmed text.
        assertEquals(" Buenos días. ", text(i, R.id.result_tv));
        assertEquals(View.GONE, vis(i, R.id.progressBar));
        assertEquals(View.VISIBLE, vis(i, R.id.resultCard));
        assertEquals("Good morning.", db.getHistory().get(0).getSourceLang());
        assertEquals(50, vibrated());
    }

    @Test
    public void instantStarAddsThenRemovesTheFavourite() throws Exception {
        starToggles(instant().get());
    }

    @Test
    public void instantCopyThenClearHidesTheCard() throws Exception {
        var i = instant().get();
        send(i, "Hola mundo.");
        i.findViewById(R.id.target_copy).performClick();
        assertEquals("Hello World.", clip());
        // The instant screen's copy toast has two exclamation marks, where TranslateActivity's has
        // one.
        assertEquals("Copied!!", ShadowToast.getTextOfLatestToast());
        i.findViewById(R.id.clear_target).performClick();
        assertEquals("", text(i, R.id.source_et) + text(i, R.id.result_tv));
        // Clearing empties both the input and the result and hides the card.
        assertEquals(View.GONE, vis(i, R.id.resultCard));
    }

    @Test
    public void instantSpeaksTheResultOrSaysTheLanguageIsNotSupported() throws Exception {
        speaks(instant().get(), "This Language is not supported");
    }

    @Test
    public void instantBannerAndSpeechFollowPauseResumeDestroy() throws Exception {
        var c = instant();
        Host.idleFor(100);
        // Runs the whole lifecycle so the banner logs each step and speech is shut down on
        // destroy.
        c.pause().resume().pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        String seen = "";
        // Keeps only the text before the first colon of each AdView log entry, so entries are
        // compared by name alone.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AdView")) seen += l.msg.replaceAll(":.*", "") + " ";
        // stop adds no entry; onAdLoaded arrives during the 100 ms of idling, after the first
        // resume.
        assertEquals("loadAd resume onAdLoaded pause resume pause destroy ", seen);
    }

    @Test
    public void instantLabelsRefreshOnResume() throws Exception {
        var c = instant();
        pick(c.get(), R.id.target, "French");
        c.pause().resume();
        // The source stays Spanish from setUp, and the picked French appears after resume.
        assertEquals("Spanish French", text(c.get(), R.id.source_lg) + " " + text(c.get(), R.id.target_lg));
    }
}
