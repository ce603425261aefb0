/*
 * Turns incoming Firebase data messages into local notifications. onMessageReceived reads the
 * "type" key and routes the message to one of three paths: a plain text notification, a
 * big-picture notification whose image is downloaded first, or a promotion notification whose icon
 * is fetched by an AsyncTask. The promotion notification is posted from onPostExecute once the
 * fetch finishes. Every path posts with notification ID 0, so each new notification replaces the
 * one before it. unreadCount and lastMessage are static, so every instance of the service shares
 * them.
 */
package com.multi.translator.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.multi.translator.R;
import com.multi.translator.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static, so the value outlives a single service instance; lastMessage keeps the text of the
     * most recent plain notification.
     */
    static int unreadCount = 0;
    static String lastMessage = "";
    String messageType;

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The unread counter is reset on every incoming message, whatever its type.
        unreadCount = 0;
        messageType = remoteMessage.getData().get("type");
        // A data payload with no "type" key is dropped without any notification.
        if (messageType == null) return;

        // Only the three listed types are handled; any other type falls through the switch and
        // nothing is shown.
        switch (messageType){
            case "notification":
                showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"));
                break;
            case "image":
                // downloadBitmap completes before the notification is built, so a failed download
                // passes a null picture. The image URL comes from the "package" key, and the click
                // target comes from "url".
                showBigPictureNotification(
                        remoteMessage.getData().get("message"),
                        remoteMessage.getData().get("title"),
                        downloadBitmap(remoteMessage.getData().get("package")),
                        remoteMessage.getData().get("url")
                );
                break;
            case "promotion":
                // The icon is fetched off the main thread, and the notification appears only after
                // onPostExecute runs.
                ImageDownloadTask imageDownloadTask = new ImageDownloadTask(
                        this,
                        remoteMessage.getData().get("title"),
                        remoteMessage.getData().get("message"),
                        remoteMessage.getData().get("icon"),
                        remoteMessage.getData().get("package"));
                imageDownloadTask.execute();
                break;
        }

    }

    /**
     * Opens MainActivity on tap. FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and
     * closes any activities above it.
     */
    private void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_ONE_SHOT);
        lastMessage = message;
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(uri)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed ID 0 makes this notification replace whatever this service posted before.
        notificationManager.notify(0, notification.build());
    }

    private void showBigPictureNotification(String text, String title, Bitmap bitmap, String url){
        PendingIntent pendingIntent;

        if(url.contains("com.")){
            Intent intentUpdate = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + url));
            // NEW_TASK is needed because the store activity is launched from a notification
            // context outside any existing task.
            intentUpdate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(this,0, intentUpdate, PendingIntent.FLAG_ONE_SHOT);
        }else{
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo))
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(uri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification.build());
    }

    /**
     * Uses the framework Notification.Builder, whose setPriority and BigTextStyle need API 16,
     * hence the TargetApi annotation. The downloaded icon becomes the large icon, and tapping
     * opens the store page for packageName.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showPromotionNotification(String title, String text, Bitmap bitmap, String packageName){
        Intent intentUpdate = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));

        intentUpdate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentUpdate = PendingIntent.getActivity(this,0, intentUpdate, PendingIntent.FLAG_ONE_SHOT);

        Intent broadcastIntent = new Intent("NOTIFICATION");
        broadcastIntent.putExtra("id", packageName);
        // FLAG_UPDATE_CURRENT replaces the extras of any matching pending broadcast with the
        // current package name.
        PendingIntent actionIntent = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder builder= new Notification.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(uri)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text))
                .setLargeIcon(bitmap)
                .setContentIntent(pendingIntentUpdate);


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, builder.build());
    }

    /**
     * Blocking download of an image. It returns null when any exception is thrown (a malformed or
     * null URL, an I/O error), and also when BitmapFactory cannot decode the bytes.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL connectURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connectURL
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            conn.disconnect();
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the notification text and icon address from the message so that onPostExecute can
     * build the notification after the background fetch.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        Context context;
        String title;
        String message;
        String iconUrl;
        String packageName;

        public ImageDownloadTask(Context context, String title, String message, String iconUrl, String packageName){
            this.context = context;
            this.title = title;
            this.message = message;
            this.iconUrl = iconUrl;
            this.packageName = packageName;
        }

        /**
         * execute() is called with no arguments, so urls is empty; the address comes from iconUrl
         * instead.
         */
        protected Bitmap doInBackground(String... urls) {
            return fetchImage(urls);

        }

        protected Bitmap fetchImage(String... urls){
            try {
                URL url = new URL("http:" + this.iconUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        /**
         * Runs on the main thread after doInBackground and hands the result, possibly null, to the
         * notification builder.
         */
        protected void onPostExecute(Bitmap input) {
            deliverBitmap(input);
        }

        protected void deliverBitmap(Bitmap input){
            super.onPostExecute(input);
            showPromotionNotification(title, message, input, packageName);
        }
    }
}
