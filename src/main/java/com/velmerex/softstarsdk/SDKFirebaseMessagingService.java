/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications. onMessageReceived
 * shows one for the body field of a data payload and another for the body of a notification
 * payload. For a notification payload it also sets the hasMessage flag in the Preference file.
 * showNotification builds a high-priority notification titled with the app's label, which opens
 * softstarCoreKit when tapped.
 */
package com.velmerex.softstarsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SDKFirebaseMessagingService extends FirebaseMessagingService {
	
	   /**
	    * Each call notifies with id 1, so a new notification replaces any still showing instead of
	    * stacking.
	    */
	   public final void showNotification(String message) {
	        Intent intent = new Intent(this, softstarCoreKit.class);
	        // If the target activity is already in the task, the activities above it are closed
	        // and it is brought forward.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	        // Request code 0 with an equal intent means the same PendingIntent is reused.
	        // FLAG_ONE_SHOT allows it to fire once, and a mutability flag is required when
	        // targeting Android 12 or later.
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
	                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


	        ApplicationInfo ai = getApplicationInfo();
            String titleString;  
            // labelRes is 0 when the app label is a literal string rather than a string resource.
            if (ai.labelRes == 0) {  
                titleString = ai.nonLocalizedLabel.toString();  
            } else { 
				titleString = getString(ai.labelRes);
			}
	          	
	        String icon = "icon_notification";
	        // The icon is found by name, and the result is 0 if no drawable has that name.
	        int iconId = this.getResources().getIdentifier(icon, "drawable", this.getPackageName());

	        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        NotificationManager notificationManager =
	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        String NOTIFICATION_CHANNEL_ID = "channel-01";

            // Channels exist only from Android 8. Creating a channel whose id already exists does
            // not change its importance, so it is safe to repeat this on each call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                String name = "Channel Name";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                
                notificationManager.createNotificationChannel(channel);
            }

            // Priority, sound and defaults govern on versions before channels; from Android 8 the
            // channel's importance decides how the notification appears.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
	                .setSmallIcon(iconId)
	                .setContentTitle(titleString)
	                .setContentText(message)
	                .setAutoCancel(true)
	                .setPriority(NotificationCompat.PRIORITY_MAX)
	                .setSound(defaultSoundUri)
	                .setDefaults(Notification.DEFAULT_ALL)
	                .setContentIntent(pendingIntent);


	        notificationManager.notify(1, notificationBuilder.build());
	    }
		@Override
		public final void onMessageReceived(RemoteMessage remoteMessage) {
			// Data payloads arrive here whether the app is in the foreground or the background.
			if (remoteMessage.getData().size() > 0) {
				String mainText = remoteMessage.getData().get("body");
				showNotification(mainText);
			}
			// Check if message contains a notification payload.
			if (remoteMessage.getNotification() != null) {
				// A notification payload reaches this method only while the app is in the
				// foreground. A message carrying both payloads shows two notifications with the
				// same id, so the second replaces the first.
				SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);

				prefs.edit()
						.putBoolean("hasMessage", true)
						.apply();

				showNotification(remoteMessage.getNotification().getBody());
			}
		}

}
