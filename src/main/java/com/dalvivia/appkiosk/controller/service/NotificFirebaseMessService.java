/*
 * Receives Firebase data messages and chooses between two paths: a message with a "type" key
 * becomes a system notification, and any other is parsed as a feed-update command. The update path
 * queues category ids in UserDataManager and broadcasts them for UpdFeedReceiver. The notification
 * path builds text or picture styles, downloads an optional image and on Android N and later keeps
 * all notifications under one group summary. Static fields keep the running notification id and
 * the cached summary for the life of the process.
 */
package com.dalvivia.appkiosk.controller.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.StartActivity;
import com.dalvivia.appkiosk.controller.receiver.UpdFeedReceiver;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.network.pojo.PushMethodPojo;
import com.dalvivia.appkiosk.model.utils.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NotificFirebaseMessService extends FirebaseMessagingService {
    /**
     * Summary notification built once and reused for later messages on Android N and later.
     */
    static Notification groupNotification;
    /**
     * Incremented before each notification, so the first one gets id 2, never 0, the id held by
     * the group summary.
     */
    static int notificationId = 1;
    static String GROUP_KEY = "123";
    private static String LOG_TAG = "Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Messages with no data payload are ignored; any exception from either path is logged
            // and the message dropped.
            if (!remoteMessage.getData().isEmpty()) {
                if (remoteMessage.getData().keySet().contains("type")) {
                    showNotification(remoteMessage);
                } else {
                    updateFeed(remoteMessage);
                }
            }
        } catch (Exception e) {
            MyLog.d(LOG_TAG, "", e);
        }
        super.onMessageReceived(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage) {
        try {
            // A non-numeric type throws, and the exception is logged here; only type 2 yields a
            // notification, other values are ignored.
            int type = Integer.parseInt(remoteMessage.getData().get("type"));

            switch (type) {
                case 2: {
                    showBigText(remoteMessage);
                    break;
                }
            }
        } catch (Exception e) {
            MyLog.d(LOG_TAG, "", e);
        }
    }

    private void updateFeed(RemoteMessage remoteMessage) {
        MyLog.d(LOG_TAG, "push for update");
        Gson gson = new Gson();
        // The "message" value is itself a JSON string decoded into PushMethodPojo.
        PushMethodPojo pojo = gson.fromJson(remoteMessage.getData().get("message"), PushMethodPojo.class);
        // TextUtils.equals tolerates a null method, which simply fails the check.
        if (TextUtils.equals(pojo.getMethod(), "updateFeed")) {
            List<String> catIds = pojo.getCategories();
            if (catIds != null && !catIds.isEmpty()) {
                Handler mainHandler = new Handler(getMainLooper());
                // The category ids are queued on the main thread, while the broadcast is sent
                // right away from this thread.
                mainHandler.post(() -> UserDataManager.getInstance().queueUpdFeedCatIds(catIds));

                Intent intent = new Intent(UpdFeedReceiver.UPD_FEED_RECEIVER_ACTION);
                intent.putExtra(UpdFeedReceiver.UPD_FEED_RECEIVER_EXTRA, pojo);
                sendBroadcast(intent);
            }
        }
    }

    private void showBigText(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();

        String title = params.get("title");
        String message = params.get("message");
        String imageUrl = params.get("imageUrl");

        notificationId++;
        // A random request code gives each notification its own one-shot PendingIntent, and
        // StartActivity gets the notification id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                StartActivity.newInstance(this, notificationId), PendingIntent.FLAG_ONE_SHOT);

        Bitmap myIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)) // small icon background
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .addAction(R.drawable.ic_read, getString(R.string.read_notification), pendingIntent);

        mBuilder.setLargeIcon(myIcon);
        // Without an image URL the notification shows the full message as big text.
        if (TextUtils.isEmpty(imageUrl)) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(title);

            mBuilder.setStyle(bigTextStyle);
        } else {
            Bitmap bmImageFb = getBitmapFromURL(imageUrl);
            // A failed download falls back to the built-in placeholder image.
            if (bmImageFb == null) {
                bmImageFb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_without_image);
            }
            // Messages longer than 75 characters use big text with the image cropped to a square
            // large icon, except on KitKat where the launcher icon is kept; shorter ones show the
            // image as a big picture with the message as summary.
            if (message.length() > 75) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                bigTextStyle.setBigContentTitle(title);

                Bitmap bm = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                        ? myIcon
                        : cropToSquare(bmImageFb);
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setLargeIcon(bm);

            } else {
                NotificationCompat.BigPictureStyle bigPictureStyle =
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bmImageFb)
                                .setSummaryText(message);
                mBuilder.setStyle(bigPictureStyle);
            }
        }

        NotificationManagerCompat mNotificationMgr = NotificationManagerCompat.from(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The summary is created once and reposted under id 0 on every message, with each
            // notification joined to the same group key.
            if (groupNotification == null) {
                groupNotification = new NotificationCompat.Builder(this)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)) // small icon background
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setGroup(GROUP_KEY)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .build();
            }
            mBuilder.setGroup(GROUP_KEY);
            mNotificationMgr.notify(0, groupNotification);
        }

        Notification notification = mBuilder.build();
        // Replaces the flags set by the builder with auto-cancel plus insistent.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        mNotificationMgr.notify(notificationId, notification);
    }

    /**
     * Downloads and decodes the image on the calling thread; on IOException it logs and returns
     * null, and the connection is always disconnected.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            MyLog.d(LOG_TAG, "", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return myBitmap;
    }

    /**
     * Takes a centred square whose side is the shorter edge, e.g. 400x300 gives x = 200 - 150 = 50
     * and a 300x300 crop; 300x400 gives y = 50 instead.
     */
    private Bitmap cropToSquare(Bitmap bitmap) {
        Bitmap imageBitMap = null;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            imageBitMap = Bitmap.createBitmap(bitmap,
                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                    0, bitmap.getHeight(), bitmap.getHeight()
            );
        } else {
            imageBitMap = Bitmap.createBitmap(bitmap, 0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(), bitmap.getWidth()
            );
        }
        return imageBitMap;
    }
}
