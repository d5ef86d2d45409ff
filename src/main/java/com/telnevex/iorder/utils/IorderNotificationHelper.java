/*
 * Posts a status-bar notification that opens MainActivity when tapped, and dismisses itself on
 * tap. It can then play the system sound and vibrate through SoundPlayUtil.
 */
package com.telnevex.iorder.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.ui.MainActivity;

public class IorderNotificationHelper {

  public static void notify(Context context, String ticker,
                            String title, String content) {
    // Sound and vibration are both on.
    notify(context, ticker, title, content, true, true);
  }

  public static void notify(Context context, String ticker,
                            String title, String content, boolean playSound, boolean vibrate) {
    NotificationManager notifyManager
      = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent intent = new Intent(context, MainActivity.class);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, updating
    // it in place.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT);

    // The drawable named "icon" is used for both the small and the large icon.
    int smallIcon = RUtils.getRDrawableID("icon");

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
      .setTicker(ticker)
      .setContentTitle(title)
      .setContentText(content)
      .setWhen(System.currentTimeMillis())
      .setSmallIcon(smallIcon)
      .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true);

    // The notification id is fixed at 1, so each notification replaces the previous one.
    notifyManager.notify(1, builder.build());
    if (playSound) {
      SoundPlayUtil.playSystem(context);
    }

    if (vibrate) {
      SoundPlayUtil.vibrate(context);
    }
  }

}
