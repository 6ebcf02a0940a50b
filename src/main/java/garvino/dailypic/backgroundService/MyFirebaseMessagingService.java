/*
 * Turns each incoming push message into a local notification. The tap intent opens the
 * NotificationLink value from the data payload when that key is present, and otherwise launches
 * MainActivity. Title and body come from the message's notification part. Any exception while
 * building or posting is printed, and that message shows nothing.
 */
package garvino.dailypic.backgroundService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import garvino.dailypic.MainActivity;
import garvino.dailypic.PicUtils;
import garvino.dailypic.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            //Open the link from the data payload if there is one, otherwise the app
            Intent notificationIntent;
            if(remoteMessage.getData().containsKey("NotificationLink")){
                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteMessage.getData().get("NotificationLink")));
            }else notificationIntent = new Intent(this, MainActivity.class);
            // FLAG_ONE_SHOT lets this pending intent be used only once; the whole message handling
            // shares the fixed request code 2.
            PendingIntent intent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            //Build notification
            RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "my_notification_channel")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(remoteNotification.getTitle())
                    .setContentText(remoteNotification.getBody())
                    .setAutoCancel(true)
                    .setContentIntent(intent);

            //Send notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs before notify because on Android 8 and later a notification only shows if its
            // channel ID already exists.
            PicUtils.createNotificationChannel(MyFirebaseMessagingService.this, notificationManager);
            if(notificationManager != null){
                // The fixed ID 435678 makes a newer message replace an earlier notification that
                // is still shown.
                notificationManager.notify(435678, notification.build());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
