/*
 * Handles Firebase Cloud Messaging tokens and messages. A refreshed token is logged, and
 * updateDeviceID is called when an activity is present. A message with data has its JSON "data"
 * field read for a URL-encoded title and message plus a gid. If no foreground process lists this
 * package, it is posted as a system notification that opens MainActivity with those three values;
 * otherwise it goes to handleNotification. clearNotifications removes all of the app's posted
 * notifications.
 */
package com.torlenex.upwords;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    // general globals
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    public RestMonkey rm = RestMonkey.getSingleton();

    @Override
    public void onNewToken(String refreshedToken)
    {
        super.onNewToken(refreshedToken);

        // log the refreshed token
        gm.print("Refreshed token: " + refreshedToken);

        // check for active activity
        if(gm.activity != null)
        {
            // set on the server
            rm.updateDeviceID(true);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // data values
        String message = "";
        // Defaults when the payload lacks a field: empty message, "Upwords" title and gid "0". A
        // message whose data map is empty skips all handling below.
        String title = "Upwords";
        String gid = "0";

        // populate values
        if(remoteMessage.getData().size() > 0)
        {
            try
            {
                String jsonData = remoteMessage.getData().get("data");
                // A missing "data" entry parses as an empty object, so all defaults stay.
                // Malformed JSON is only printed, and handling goes on with the defaults.
                JSONObject buffer = new JSONObject(jsonData != null ? jsonData : "{}");
                if(buffer.has("message"))
                {
                    // Title and message arrive URL-encoded; for example "Your+turn%21" decodes to
                    // "Your turn!".
                    message = URLDecoder.decode(buffer.getString("message"), "UTF-8");
                }
                if(buffer.has("title"))
                {
                    title = URLDecoder.decode(buffer.getString("title"), "UTF-8");
                }
                if(buffer.has("gid"))
                {
                    // gid is taken as it is, without URL decoding.
                    gid = buffer.getString("gid");
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // check whether the app is in the foreground
            if(isAppIsInBackground(getApplicationContext()))
                {
                    // send the notification
                    sendNotification2(title, message, gid);
                }
            else
                {
                    // handle notification with callback
                    gm.handleNotification(title, message, gid, false);
                }
        }

        remoteMessage.getNotification();
    }

    private void sendNotification2(String title, String text, String gid)
    {
        // deep link to home activity
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, so tapping
        // the notification doesn't leave them stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity.isLaunchFromNotification reads these to handle the message once opened.
        intent.putExtra("title", title);
        intent.putExtra("message", text);
        intent.putExtra("gid", gid);
        // UPDATE_CURRENT: otherwise the pending intent made for an earlier message, with its
        // extras, would be handed back for this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // compose notification
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8 and later the notification only appears if a channel with this ID exists.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.torlenex.upwords.DEFAULT")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // send
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses ID 0, so each new message replaces the one before instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Checks every running process and returns false if any process of foreground importance lists
     * this app's package; otherwise it returns true.
     */
    public static boolean isAppIsInBackground(Context context)
    {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // look for this package among the foreground processes
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
        {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                for (String activeProcess : processInfo.pkgList)
                {
                    if (activeProcess.equals(context.getPackageName()))
                    {
                        isInBackground = false;
                    }
                }
            }
        }

        // all done
        return isInBackground;
    }

    /**
     * Cancels every notification this app has posted, including those from sendNotification2.
     */
    public static void clearNotifications(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
