/*
 * Exercises scanning text from an image on the main screen: a gallery picture or camera photo is
 * cropped, recognized and opened in the translate screen, and further tests cover finding no text,
 * having no scans left, a wrong key and a failing server. Each test uses a new device id so the
 * backend starts it at three scans, and serverScans reads the backend's count back. Pictures are
 * drawn with AWT as PNG bytes and handed in through Robolectric's activity results, and cropping
 * is replayed by building CropImageActivity from the crop intent. The helpers run in order: start,
 * then the pick or camera request, then cropAndRecognize, then translateInput or
 * failedWithoutTranslation.
 */
package com.multi.translator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.multi.translator.activities.LanguageActivity;
import com.multi.translator.activities.MainActivity;
import com.multi.translator.activities.ProPacks;
import com.multi.translator.activities.TranslateActivity;
import com.multi.translator.b.ImageFragment;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.network.ApiClient;
import com.multi.translator.utilitis.network.ResponseCallback;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private String device;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // A fixed prefix plus up to 11 digits taken from the clock makes it unlikely that the
        // backend has seen this id in an earlier run.
        device = "3582" + System.nanoTime() % 100000000000L;   // a new device: 3 scans
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
        AppUtils.scanCount = 0;   // as in a new process
    }

    private void start(BooleanSupplier synced) throws Exception {
        // Builds MainActivity and waits up to 20 s for the condition, in most tests that scanCount
        // has come back from the server above zero.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(Host.idleUntil(synced, 20000));
    }

    private static byte[] picture(String text) throws Exception {
        // Headless mode lets AWT draw without a display. The text is bold 100 pt black on a 900 by
        // 300 grayscale image with its baseline at y 190, and an empty string gives a picture with
        // no text to find.
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(900, 300, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.fillRect(0, 0, 900, 300);   // white
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 100));
        g.drawString(text, 50, 190);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private Uri galleryFile(String text) throws Exception {
        // The file is written into the app's cache dir, so its file URI can be handed back as the
        // picked image.
        File file = File.createTempFile("picked", ".png", app.getCacheDir());
        java.nio.file.Files.write(file.toPath(), picture(text));
        return Uri.fromFile(file);
    }

    private static int serverScans(String device) throws Exception {
        // Returns devices, then this device, then scans from the backend's admin state; a device
        // missing from that state gives a NullPointerException.
        try (InputStream in = new URL(Host.BASE + "api/admin/state").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject()
                    .getAsJsonObject("devices").getAsJsonObject(device).get("scans").getAsInt();
        }
    }

    private IntentForResult pickIntent() {
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12345, pick.requestCode & 0xffff);
        assertEquals("image/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        return pick;
    }

    /** Hands back the picture, then the crop screen's result; waits for the recognition. */
    private void cropAndRecognize(IntentForResult request, Intent picture) throws Exception {
        // Returns the picture as the pick result, and MainActivity then starts the crop screen
        // with request code 203.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picture);
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode & 0xffff);
        // Only created, which is enough for the crop screen to record the result that is replayed
        // into main below.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        // Clearing here keeps the crop start from being taken for the TranslateActivity start that
        // translateInput waits for.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // While recognition runs, a progress dialog shows the fetching text, and the wait allows
        // up to 90 s for it to close.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(main.getString(R.string.fetching_text), shadowOf(progress).getMessage());
        assertTrue(Host.idleUntil(() -> !progress.isShowing(), 90000));
    }

    private String translateInput() throws Exception {
        // Waits until some activity start is pending, requires it to be TranslateActivity opened
        // with FROM=CAMERA, and returns the text placed in its input box.
        assertTrue(Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TranslateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("CAMERA", intent.getStringExtra("FROM"));
        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
        return ((EditText) translate.findViewById(R.id.et_target)).getText().toString();
    }

    @Test
    public void galleryPictureWithTextIsTranslatedAndCostsAScan() throws Exception {
        // Storage starts out denied, so the first tap asks for permission; the answer grants it
        // and passes a zero-filled array, and 0 is PERMISSION_GRANTED.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(() -> AppUtils.scanCount > 0);
        assertEquals(3, serverScans(device));
        main.findViewById(R.id.image).performClick();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        cropAndRecognize(pickIntent(), new Intent().setData(galleryFile("Hello world")));
        String input = translateInput();
        assertTrue(input, input.contains("Hello world"));
        // One scan is charged: the count goes from 3 to 2.
        assertEquals(2, serverScans(device));
        assertFalse(AppController.interstitialAd.isLoaded());   // shown
        // An Answers log line starting with SCAN records the scan.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.startsWith("SCAN")));
    }

    @Test
    public void cameraPhotoWithTextIsTranslated() throws Exception {
        start(() -> AppUtils.scanCount > 0);
        main.findViewById(R.id.camera).performClick();
        // The camera request may come after a delay, so the test polls for up to 5 s.
        assertTrue(Host.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000));
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1234, capture.requestCode & 0xffff);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's target is a new MediaStore entry, and the picture's bytes are registered
        // under that URI before the result is returned with no data.
        assertTrue(entry.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // the camera app writes the photo into the MediaStore entry
        shadowOf(main.getContentResolver()).registerInputStream(entry, new java.io.ByteArrayInputStream(picture("Hello world")));
        cropAndRecognize(capture, null);
        String input = translateInput();
        assertTrue(input, input.contains("Hello world"));
    }

    @Test
    public void noTextFoundAsksForTheLanguageAndUploadsAgainWithIt() throws Exception {
        start(() -> AppUtils.scanCount > 0);
        main.findViewById(R.id.image).performClick();
        // A blank picture yields no text, and a dialog appears asking for the language.
        cropAndRecognize(pickIntent(), new Intent().setData(galleryFile("")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.languageList);
        ((SearchView) dialog.findViewById(R.id.searchView)).setQuery("span", false);
        // Running the main looper lets the filter publish its results before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        TextView spanish = list.getChildAt(0).findViewById(R.id.language);
        assertEquals("Spanish", spanish.getText().toString());

        // Logs are cleared so that the DEBUG line checked next can only come from this tap.
        ShadowLog.clear();
        spanish.performClick();
        assertFalse(dialog.isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowLog.getLogsForTag("DEBUG").stream().anyMatch(l -> l.msg.equals("uploadImage: es")));
        assertTrue(Host.idleUntil(() -> !progress.isShowing(), 90000));
        // Still no text, so the language dialog shows again, no translation opens, and the count
        // stays at 3.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // still no text
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals(3, serverScans(device));
    }

    @Test
    public void noScansLeftOffersProPacksAndTheRewardedVideo() throws Exception {
        boolean[] done = {false};   // the server has no scans left for this device
        // Sets this device's server scans to 0 and waits for the reply before the app starts.
        ApiClient.postWithToken("users/update", Map.of("deviceid", device, "scans", "0"), new ResponseCallback() {
            public void onResponse(String response, Gson gson) { done[0] = true; }
            public void onError() { }
        });
        assertTrue(Host.idleUntil(() -> done[0], 20000));
        // With no scans left, startup shows a dialog with a goPro button, and start waits for that
        // dialog.
        start(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.goPro) != null);

        main.findViewById(R.id.image).performClick();
        Dialog pro = ShadowDialog.getLatestDialog();
        // goPro closes the offer and opens ProPacks.
        pro.findViewById(R.id.goPro).performClick();
        assertFalse(pro.isShowing());
        assertEquals(ProPacks.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.camera).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // The camera button shows the offer again, and watchVideo brings the count back to 3 in
        // the app and on the server and closes the dialog.
        again.findViewById(R.id.watchVideo).performClick();
        assertTrue(Host.idleUntil(() -> AppUtils.scanCount == 3, 20000));
        assertFalse(again.isShowing());
        assertEquals(3, serverScans(device));
    }

    @Test
    public void wrongKeyIsRefusedAndCostsNoScan() throws Exception {
        start(() -> AppUtils.scanCount > 0);
        // Replaces the enciphered value ImageFragment holds with one made from a different string,
        // so recognition fails and no scan is charged.
        ImageFragment.encryptedValue = Host.encipher("not-the-key");
        main.findViewById(R.id.image).performClick();
        cropAndRecognize(pickIntent(), new Intent().setData(galleryFile("Hello world")));
        failedWithoutTranslation();
        assertEquals(3, serverScans(device));
    }

    private void failedWithoutTranslation() throws Exception {
        String failed = main.getString(R.string.something_went_wrong);
        // Waits for the something-went-wrong toast, then idles a further 3 s so that a late
        // TranslateActivity start would still be caught.
        assertTrue(Host.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000));
        Host.idleFor(3000);
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void failedScanUpdateSaysSoAndOpensNoTranslation() throws Exception {
        start(() -> AppUtils.scanCount > 0);
        // Points the API base at a local address that does not answer, so the scan update fails
        // and the same failure path must follow.
        ApiClient.encryptedBaseUrl = Host.encipher("http://localhost:1/api/");
        main.findViewById(R.id.image).performClick();
        cropAndRecognize(pickIntent(), new Intent().setData(galleryFile("Hello world")));
        failedWithoutTranslation();
    }

    @Test
    public void cardAndLabelsOpenTheirScreens() throws Exception {
        start(() -> AppUtils.scanCount > 0);
        main.findViewById(R.id.mainFrame).performClick();
        Intent translate = shadowOf(main).getNextStartedActivity();
        assertEquals(TranslateActivity.class.getName(), translate.getComponent().getClassName());
        // Tapping the card opens the translate screen with FROM=TRANSLATEFRAG.
        assertEquals("TRANSLATEFRAG", translate.getStringExtra("FROM"));

        TextView source = main.findViewById(R.id.source_lg), target = main.findViewById(R.id.target_lg);
        // Each label opens LanguageActivity for its own side, with FROM set to SOURCE or TARGET.
        for (TextView label : new TextView[]{source, target}) {
            label.performClick();
            Intent pick = shadowOf(main).getNextStartedActivity();
            assertEquals(LanguageActivity.class.getName(), pick.getComponent().getClassName());
            assertEquals(label == source ? "SOURCE" : "TARGET", pick.getStringExtra("FROM"));
        }
        AppUtils.saveSourceLanguage(main, "es");   // what LanguageActivity saves
        AppUtils.saveTargetLanguage(main, "fr");
        // Pausing and resuming makes main read the stored codes again, so the labels show the
        // names for es and fr.
        controller.pause().resume();
        assertEquals("Spanish", source.getText().toString());
        assertEquals("French", target.getText().toString());
    }
}
