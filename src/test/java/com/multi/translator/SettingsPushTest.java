/*
 * Robolectric tests of the settings tab, the instant notification that opens InstantTranslate, the
 * permission dialog, and push messages handled by MyFirebaseMessagingService. Each test starts
 * from Host.setUp() and reads posted notifications through the shadow NotificationManager.
 * posted() checks a notification's title and text in one assertion, and opens() reports where a
 * tap on it leads. The helpers main(), open(), translate(), next() and press() come from
 * HistoryTest by static import. The instant notification uses id 1, and every push here posts
 * under id 0.
 */
package com.multi.translator;

import static com.multi.translator.HistoryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.widget.Checkable;

import com.multi.translator.activities.*;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.services.MyFirebaseMessagingService;
import com.multi.translator.utilitis.AppUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {
    Application app;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification with this id, checked for its title and text. */
    Notification posted(int id, String title, String text) {
        Notification n = shadowOf(notifications).getNotification(id);
        // Title and text are joined with | so a single assertion shows both values when either
        // differs; a notification that was never posted fails here with a NullPointerException on
        // n.
        assertEquals(title + "|" + text, n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return n;
    }

    /** What a tap on the notification opens: the screen, else the address. */
    static String opens(Notification n) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // An explicit intent gives the activity's short class name, such as
        // .activities.InstantTranslate; an intent without a component gives its data string, such
        // as a market: link.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void firstLaunchThenSettingsShowAndStoreTheSwitchesPostTheInstantNotificationAndClear() throws Exception {
        // Vibrate is turned off before the first launch, so the switches below read false true
        // true true while the other settings keep their defaults.
        AppUtils.setVibrateEnabled(app, false);
        MainActivity main = main();
        // The first launch stores the source language as auto and the target as the device's
        // default language.
        assertEquals("auto|" + Locale.getDefault().getLanguage(), AppUtils.getSourceLanguage(app) + "|" + AppUtils.getTargetLanguage(app));
        assertEquals(".activities.InstantTranslate", opens(posted(1, "Instant Translator", "Tap to translate !")));
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Lets the tab change settle before the switches are read.
        Host.idleFor(100);
        int[] switches = {R.id.vibrate_switch, R.id.history_switch, R.id.notif_switch, R.id.instant_switch};
        String shown = "";
        // Every checked state is followed by a space, in the order of switches, which is why the
        // expected string ends in one.
        for (int id : switches) shown += ((Checkable) main.findViewById(id)).isChecked() + " ";
        assertEquals("false true true true ", shown);
        assertTrue(Host.screen(main).contains("V 1.0"));

        // Turning the instant switch off cancels notification 1 at once, and turning it back on
        // posts it again.
        main.findViewById(R.id.instant_switch).performClick();
        assertNull(shadowOf(notifications).getNotification(1));
        main.findViewById(R.id.instant_switch).performClick();
        assertEquals(".activities.InstantTranslate", opens(posted(1, "Instant Translator", "Tap to translate !")));
        // Clicks every switch except instant, which turns vibrate on and history and notifications
        // off; the values read back below show that each click is stored.
        for (int id : switches) if (id != R.id.instant_switch) main.findViewById(id).performClick();
        assertEquals("true false false true", AppUtils.isVibrateEnabled(app) + " " + AppUtils.isHistoryEnabled(app) + " "
                + AppUtils.isNotificationEnabled(app) + " " + AppUtils.isInstantEnabled(app));

        // History off: a translation adds nothing.
        translate(main, "good morning");
        // Because history is off, the translation just made leaves the history screen showing its
        // empty message.
        assertTrue(Host.screen(open(HistoryActivity.class, null)).contains("No history yet"));

        // Rows are written directly through FavoritesHelper so that both clear buttons have
        // something to remove.
        FavoritesHelper db = new FavoritesHelper(app);
        db.addHistory("a", "b", "en", "es");
        db.addBookmark("a", "b", "en", "es");
        main.findViewById(R.id.clear_history).performClick();
        assertEquals("History Cleared!", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.clear_bookmark).performClick();
        assertEquals("Bookmarks Cleared!", ShadowToast.getTextOfLatestToast());
        // The sum is 0 only when both tables were emptied.
        assertEquals(0, db.getHistory().size() + db.getBookmarks().size());
    }

    @Test
    public void aStartPostsTheInstantNotificationByTheInstantSwitchAlone() throws Exception {
        // First, with instant off, nothing is posted; then, with instant on and notifications off,
        // the notification is still posted, so the notification switch plays no part.
        AppUtils.setInstantEnabled(app, false);
        main();
        assertNull(shadowOf(notifications).getNotification(1));
        AppUtils.setInstantEnabled(app, true);
        AppUtils.setNotificationEnabled(app, false);
        main();
        assertEquals(".activities.InstantTranslate", opens(posted(1, "Instant Translator", "Tap to translate !")));
    }

    @Test
    public void aPermissionRefusedForGoodShowsTheSettingsDialog() throws Exception {
        // A denied READ_PHONE_STATE makes the permission request end in refusal.
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        MainActivity main = open(MainActivity.class, null);
        // The permission request runs in Dexter's own activity, built from the intent that
        // MainActivity started next.
        Activity asking = open(com.karumi.dexter.DexterActivity.class, next());
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // Answers the recorded request as denied, as the system would after a refusal that is not
        // asked again.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idleFor(100);
        assertTrue(Host.screen(main).contains("Need Permissions"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // The positive button opens the system's app-details page for this package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.multi.translator", settings.getAction() + " " + settings.getData());
    }

    /**
     * Turns alternating key and value strings into extras, so data must hold an even number of
     * entries.
     */
    void push(String... data) {
        Intent intent = new Intent(app, MyFirebaseMessagingService.class);
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // Creates the service and delivers the intent to it as one start command with flags 0 and
        // startId 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushMessagesPostTheirNotificationsWithPictures() throws Exception {
        int blue = 0xFF2196F3; // the stand-in's picture
        String store = "market://details?id=com.example.other";
        push("type", "notification", "title", "News", "message", "Read this");
        // A plain notification push posts under id 0, and tapping it opens MainActivity.
        assertEquals(".activities.MainActivity", opens(posted(0, "News", "Read this")));

        // For the image type, the picture address travels in package and the other app's id in
        // url, the reverse of the promotion push below; the tap leads to that app's market page.
        push("type", "image", "title", "Look", "message", "A picture", "package", Host.BASE + "picture.png", "url", "com.example.other");
        Notification image = posted(0, "Look", "A picture");
        assertEquals(blue, ((Bitmap) image.extras.getParcelable(Notification.EXTRA_PICTURE)).getPixel(10, 10));
        assertEquals(store, opens(image));

        // Clears id 0 so the wait below can only be satisfied by the promotion's notification.
        notifications.cancelAll();
        // The icon is a scheme-relative address, //localhost:PORT/picture.png, and it loads off
        // the main thread, so the test waits up to 10 s for the notification.
        push("type", "promotion", "title", "Try", "message", "Another app", "icon", "//localhost:" + Host.PORT + "/picture.png", "package", "com.example.other");
        assertTrue(Host.idleUntil(() -> shadowOf(notifications).size() > 0, 10000));
        Notification promotion = posted(0, "Try", "Another app");
        assertEquals(blue, ((BitmapDrawable) promotion.getLargeIcon().loadDrawable(app)).getBitmap().getPixel(10, 10));
        assertEquals(store, opens(promotion));

        notifications.cancelAll();
        // An unknown type and a message with no type both post nothing.
        push("type", "survey", "title", "Unknown", "message", "Nothing");
        push("title", "No type", "message", "Nothing");
        Host.idleFor(100);
        assertEquals(0, shadowOf(notifications).size());
    }
}
