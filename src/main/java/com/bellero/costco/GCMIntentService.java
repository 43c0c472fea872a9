/*
 * Receives GCM push callbacks and turns each incoming message into a status-bar notification that
 * opens the app when tapped. onMessage parses the "message" extra as JSON and passes its "msg"
 * text and "msgID" to generateNotification, which builds an intent to MainActivity carrying that
 * ID. The error, registration and unregistration callbacks only write to the log.
 */
package com.bellero.costco;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.bellero.costco.tool.BelleRoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
    final int NOTIFICATION_ID = 19830325;
    @Override
    protected void onError(Context context, String errorId)
    {
        BelleRoLog.e("onError:" + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        BelleRoLog.e("onMessage" + intent.getExtras().toString());

        JSONObject msgJson;
        try {
            // A missing "msg" or "msgID" key makes getString throw JSONException, which is caught
            // below, so no notification is shown for that message.
            msgJson = new JSONObject(intent.getExtras().getString("message"));
            generateNotification(context, msgJson.getString("msg"), msgJson.getString("msgID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        BelleRoLog.e("Bellero onRegistered" + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        BelleRoLog.e("Bellero onUnregistered" + registrationId);
    }

    private static void generateNotification(Context context, String message, String msgID) {
        int icon = R.drawable.ic_hero;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity reads "messageID" in onCreate and forwards it to ReplyMessageActivity.
        notificationIntent.putExtra("messageID", msgID);
        notificationIntent.putExtra("notify","notify");
        
        // Each notification has its own request code (its ID below), so its PendingIntent keeps
        // its own messageID instead of reusing the first one's extras.
        PendingIntent intent =
                PendingIntent.getActivity(context, (int) when, notificationIntent, 0);
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message)
                .setWhen(when).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                
        // Pattern in milliseconds alternating wait and vibrate, starting with a wait: 100 off, 200
        // on, 100 off, 500 on, 100 off, 200 on.
        notification.vibrate = new long[] {100, 200, 100, 500, 100, 200};

        // The ID is the current time truncated to int, matching the request code, so notifications
        // posted at different milliseconds stay separate, while an equal ID would replace the
        // earlier one.
        notificationManager.notify((int) when, notification);

    }
}
