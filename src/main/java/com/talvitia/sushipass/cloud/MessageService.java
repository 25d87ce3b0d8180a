/*
 * Receives Firebase Cloud Messaging pushes and token updates for the app. The token comes from a
 * lookup when the service is created and from onNewToken, and is saved with Setting.saveGCMRegId;
 * onNewToken also registers it with GrowthPush. A data payload is copied into an Intent's extras
 * and passed to the two-argument onMessageReceived. That method drops messages with a blank body
 * and hands those without a ticket type to CustomGrowthPushReceiverHandler. It shows ticket
 * messages through QuarotiaNotificationActivity, launched directly when the app is in front and
 * otherwise reached from a posted system notification.
 */
package com.talvitia.sushipass.cloud;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.push.CustomGrowthPushReceiverHandler;
import com.talvitia.sushipass.push.QuarotiaNotificationActivity;
import com.talvitia.sushipass.util.Setting;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.growthpush.GrowthPush;

import java.util.List;
import java.util.Map;

public class MessageService extends FirebaseMessagingService {

	private static final String TAG = "MessageService";

	@Override
	public void onCreate() {
		super.onCreate();
		// Asks for the current token asynchronously each time the service is created, so the
		// stored id is refreshed even when onNewToken does not fire; only the success result is
		// handled.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String refreshedToken = instanceIdResult.getToken();
						Log.e(TAG, "#onCreate: token="+ refreshedToken);
						Setting.saveGCMRegId(getApplicationContext(), refreshedToken);
					}
				});
	}

	@Override
	public void onNewToken(String token) {
		Log.e(TAG,"#onNewToken: "+token);
		Setting.saveGCMRegId(getApplicationContext(), token);
		// Unlike the startup lookup in onCreate, a new token is also passed on to GrowthPush.
		GrowthPush.getInstance().registerClient(token);
	}


	// FCMでプッシュ通知を受け取るメソッド.
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.e(TAG, "#onMessageReceived");
		// FCM受け取り
		Map data = null;
		// Only the data payload is forwarded for display; a notification payload is just logged
		// below.
		if (message.getData().size() > 0) {
			Bundle bundle = new Bundle();
			data = message.getData();
			// The data map is used raw, so keys and values are cast to String one by one before
			// going into the Bundle.
			for (Object o : data.keySet()) {
				String key = (String) o;
				String value = (String) data.get(key);
				Log.v(TAG, "  key: " + key + ", value=" + value);
				bundle.putString(key, value);
			}
			// バンドルをintentに詰め直す
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// メッセージを表示する.
			onMessageReceived(this.getApplicationContext(), intent);
		}
		RemoteMessage.Notification notify = message.getNotification();
		if (notify != null) {
			Log.e(TAG, "Notification: title=" + notify.getTitle() + ", body=" + notify.getBody());
		}
	}

	/**
	 * Reads the "message" and "ticket_type" extras copied from the data payload; the ticket type
	 * decides whether the push goes to GrowthPush handling or to the ticket screens.
	 */
	protected void onMessageReceived(Context context, Intent intent) {
		// 受け取ったメッセージをpushするようセットアップする.
		String body = intent.getStringExtra("message");
		// A null, empty or whitespace-only body ends handling here, before either path is chosen.
		if (body == null || body.trim().length() <= 0) {
			// ボディのないデータは無視する.
			return;
		}

		// チケットタイプがない場合は、GrowthPushの通知として処理する.
		String ticketType = intent.getStringExtra("ticket_type");
		// Only a missing "ticket_type" key routes to GrowthPush; an empty value still counts as a
		// ticket push.
		if (ticketType == null) {
			new CustomGrowthPushReceiverHandler().onReceive(context, intent);
			return;
		}
		// 以下、ticket関連
		if (isAppInForeground(context)) {
			// In the foreground the ticket screen opens at once, and the class name of the current
			// top activity is passed as "parent".
			String className = getCurrentTopActivity(context);
			Intent notifyIntent = new Intent(context, QuarotiaNotificationActivity.class);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.putExtra("message", body);
			notifyIntent.putExtra("ticketType", ticketType);
			notifyIntent.putExtra("parent", className);
			context.startActivity(notifyIntent);
			return;
		}
		// In the background the same screen and extras are used, without "parent", and wrapped in
		// a PendingIntent that fires when the notification is tapped.
		Intent notifyIntent = new Intent(context, QuarotiaNotificationActivity.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.putExtra("message", body);
		notifyIntent.putExtra("ticketType", ticketType);
		final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
		// activity, so a tap always carries the latest body and ticket type.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder notificationBuilder= null;
		// Channels exist from API 26; the channel id and its visible name both come from the same
		// string resource.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					context.getString(R.string.default_notification_channel_id),
					context.getString(R.string.default_notification_channel_id),
					NotificationManager.IMPORTANCE_HIGH
			);
			notificationChannel.setDescription("description");
			notificationChannel.setShowBadge(true);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(notificationChannel);
			notificationBuilder = new Notification.Builder(context, context.getString(R.string.default_notification_channel_id));
		} else {
			notificationBuilder = new Notification.Builder(context);
		}
		// The fixed id 1 makes each ticket notification replace the previous one rather than
		// stack.
		notificationManager.notify(1, notificationBuilder
				.setSmallIcon(R.drawable.ic_launcer)
				.setTicker(body)
				.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true)
				.setContentText(body)
				.setContentTitle("スシロー")
				.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
				.getNotification());
	}

	/**
	 * The same foreground test as the GrowthPush handler's: this process in front, with this app's
	 * activity on top of the first running task.
	 */
	public static boolean isAppInForeground(Context context) {
		return CustomGrowthPushReceiverHandler.isAppInForeground(context);
	}

	/**
	 * Takes the first of the running tasks and returns its top activity's class name; it is called
	 * only after the foreground check has passed.
	 */
	private String getCurrentTopActivity(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		return componentInfo.getClassName();
	}

}
