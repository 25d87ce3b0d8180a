/*
 * Routes an incoming push by app state: when the app is in front, onReceive opens
 * AlertCustomActivityQuarotia with the push extras and a showDialog flag; otherwise it posts a
 * notification whose tap opens CustomGrowthPushNotificationIntent, which turns the same extras
 * into a screen. Channel creation in addAlertNotification and the builder in
 * generateAlertNotification both use the default_notification_channel_name string as the channel
 * id, so the notification lands in the channel just created. isAppInForeground is static and
 * checks both the process importance and the top task.
 */
package com.talvitia.sushipass.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.talvitia.sushipass.R;

import java.util.List;

public class CustomGrowthPushReceiverHandler {

    public CustomGrowthPushReceiverHandler() {
        Log.d("debugReceiver", "triggered");
    }

    public void onReceive(Context context, Intent intent) {

        // Only the "from" and "ticket_type" extras are logged; the chosen route does not depend on
        // them.
        Log.d("debugReceiver#onReceive", "from="+ intent.getStringExtra("from")+", ticket_type="+ intent.getStringExtra("ticket_type"));

        if (isAppInForeground(context)) {
            showAlert(context, intent);
        } else {
            addAlertNotification(context, intent);
        }
    }


    /**
     * Does nothing unless context, intent and extras are all non-null. NO_HISTORY drops the alert
     * from the back stack once the user leaves it, and NEW_TASK lets a non-activity context start
     * it.
     */
    private void showAlert(Context context, Intent intent) {


        Log.d("debugReceiver", "should Show");


        if (context != null && intent != null && intent.getExtras() != null) {

            Intent alertIntent = new Intent(context, AlertCustomActivityQuarotia.class);
            alertIntent.putExtras(intent.getExtras());
            alertIntent.putExtra("showDialog", true);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(alertIntent);
        }
    }


    public void addAlertNotification(Context context, Intent intent) {

        Log.d("debugReceiver", "wrong way");

        // Without extras there is nothing to show, so no channel or notification is created.
        if (context != null && intent != null && intent.getExtras() != null) {
            try {

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from API 26; registering the same id again
                // updates its name and description rather than adding a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.default_notification_channel_name), context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("description");
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // The tag ("GrowthPush" plus the package name) and id 1 are fixed, so each new
                // push replaces the previous notification instead of adding another. Any exception
                // from posting is caught and dropped.
                notificationManager.notify("GrowthPush" + context.getPackageName(), 1, generateAlertNotification(context, intent.getExtras()));

            } catch (Exception e) {

            }
        }

    }

    /**
     * Builds the notification from the bundle's "message" and "sound" entries, using the app label
     * as title and ticker and the app icon as small icon. If the package lookup fails, the label
     * stays empty and the icon stays 0.
     */
    private Notification generateAlertNotification(Context context, Bundle bundle) {


        PackageManager packageManager = context.getPackageManager();

        String appLabel = "";
        int icon = 0;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

            icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;


            appLabel = packageManager.getApplicationLabel(applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
        }

        String message = bundle.getString("message");
        boolean sound = false;

        // "sound" is read as a string: Boolean.valueOf is true only for "true" in any case, so
        // "TRUE" enables sound but "1" or "yes" do not.
        if (bundle.containsKey("sound")) {
          sound = Boolean.valueOf(bundle.getString("sound")).booleanValue();
        }

        // The whole push bundle travels to CustomGrowthPushNotificationIntent, which passes it on
        // to GrowthPushActivityBuilder.
        Intent notificationIntent = new Intent(context, CustomGrowthPushNotificationIntent.class);
        notificationIntent.putExtras(bundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with UPDATE_CURRENT means every notification shares one PendingIntent
        // whose extras are replaced by the latest push; ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Same string as the channel id created in addAlertNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_name));

        builder.setTicker(appLabel);
        builder.setSmallIcon(icon);
        builder.setContentTitle(appLabel);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        if (sound) {
            // Sound, vibration and light defaults are applied only when the push asks for sound
            // and the VIBRATE permission is held; without it, a sound request adds nothing.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {

                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            }
        }

        return builder.build();




    }



    /**
     * In front only while this process is (the task list names only this app's own tasks, in the
     * background too); then compares the package of the top activity in the first running task,
     * ignoring case. Returns false when no task is reported.
     */
    public static boolean isAppInForeground(Context context) {


        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Fills the passed object with this process's own state, including its importance.
        ActivityManager.getMyMemoryState(process);
        if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Asks for at most one task, the most recent.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);

        if (runningTasks.isEmpty()) {
            return false;
        }

        String topPackageName = runningTasks.get(0).topActivity.getPackageName();
        String packageName = context.getPackageName();

        return topPackageName.equalsIgnoreCase(packageName);

    }
}
