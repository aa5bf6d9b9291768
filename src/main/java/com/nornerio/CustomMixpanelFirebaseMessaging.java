package com.nornerio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomMixpanelFirebaseMessaging extends FirebaseMessagingService to allow for a custom
 * implementation of onMessageReceived. Builds notifications from the Mixpanel fields
 * (mp_title, mp_message, mp_ontap) of the data payload.
 */

public class CustomMixpanelFirebaseMessaging extends FirebaseMessagingService {

    /**
     *  Extracts data from FCM sent to device to send as parameters to sendNotification
     * @param remoteMessage - FCM sent to device
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a data payload get here with content. If mp_title or mp_message is
        // missing, it reaches the builder as null.
        Log.v("Test", "Message Recieved ");
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            /****************** Process recieved data***************************/
            // Data contains notification title, message and link to open into
            Map<String, String> data = remoteMessage.getData();
            // extract title
            String title = data.get("mp_title");
            // extract messge
            String message = data.get("mp_message");
            // extract link (stores in "uri")
            try {
                JSONObject ontap;
                ontap = new JSONObject(data.containsKey("mp_ontap") ? data.get("mp_ontap") : "{}");
                // Without mp_ontap or "uri", uri is null: the tap opens the app.
                String uri = ontap.optString("uri", null);
                // make notification
                sendNotification(this, title, message, uri);
            } catch (JSONException e) {
                // A malformed mp_ontap is only logged, and no notification is shown.
                Log.e("Test", String.valueOf(e));
            }
        }
    }

    /**
     * Builds and sends push notification to the notification drawer.
     *
     * @param context - used to get the resources from the application
     */
    public static void sendNotification(Context context, String title, String message, String link){

        /***************** Set-up notification ****************************/
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Intent to open the link when notification clicked
        Intent resultIntent = new Intent();
        resultIntent.setAction(Intent.ACTION_VIEW);

        if (link != null) {
            resultIntent.setData(Uri.parse(link));
        } else {
            resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire only once. Request code 0 is shared by every
        // notification this class posts.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Reminders")
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(alarmSound)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_round))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(ContextCompat.getColor(context, R.color.oneSmallNavy))

                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentIntent(resultPendingIntent);

        //Set up channels for apis 26 and above
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Older versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Prompt to come back to the app to complete a sequence";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id "Reminders" must match the channel id given to the builder. Creating a
            // channel that already exists does not change its importance.
            NotificationChannel channel = new NotificationChannel("Reminders", "Reminders", importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the one still showing, so only one
        // is ever visible.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
