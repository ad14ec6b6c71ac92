/*
 * Keeps one instance bound to the application context, so the singleton holds no caller's
 * activity. showNotification posts a notification under the sender's hash, so a new message from
 * the same sender replaces the earlier one. Tapping it opens SendMessageActivity with the sender
 * in the "number" extra. The title is the contact name when one is found, and the raw number
 * otherwise.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Status-bar notifications of received instant messages, one per sender; tapping one opens the
 * chat with that sender.
 */
public final class MessageNotifier {
	static final String CHANNEL_ID = "messages";
	private static MessageNotifier instance;
	private final Context context;
	private final NotificationManager manager;

	private MessageNotifier(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized MessageNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new MessageNotifier(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Creates the notification channel (API 26 and later).
	 */
	public void start() {
		// Channels exist only from Android O; creating a channel that already exists is harmless,
		// so start can be called again and again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.data_messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * Removes the message notifications still shown.
	 */
	public void stop() {
		// cancelAll also removes any other notification this app has posted.
		manager.cancelAll();
	}

	public void showNotification(String from, String text) {
		// A push message can arrive while the service (which calls start) is not running.
		start();
		Intent intent = new Intent(context, SendMessageActivity.class);
		intent.putExtra("number", from);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id = from.hashCode();
		// Using id as the request code gives each sender its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extras when that sender writes again.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String name = ContactInfo.getContactName(context, from);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(name == null ? from : name)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// Posting with an id that is already shown updates that notification instead of adding a
		// new one.
		manager.notify(id, builder.build());
	}
}
