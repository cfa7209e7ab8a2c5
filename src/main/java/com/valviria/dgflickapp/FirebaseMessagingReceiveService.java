/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications and records newly
 * issued registration tokens. onMessageReceived sends data payloads through handleDataMessage,
 * which pulls a title and body out of a nested "message" object and tries to save them.
 * Notification payloads go straight to sendNotification. sendNotification builds a notification
 * that reopens SplashScreenActivity and numbers it with a counter kept in the "MainActivity"
 * SharedPreferences file, advancing that counter after each post. onNewToken passes each refreshed
 * token on to CommonUtils helpers.
 */
package com.valviria.dgflickapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingReceiveService extends FirebaseMessagingService {
    public static final String TAG = "GCM Demo";

    NotificationCompat.Builder builder;
    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Title and body of the latest message. Every handled message overwrites both before they
     * reach sendNotification, so they carry no meaning from one message to the next.
     */
    private String the_message;
    private String the_title;

    public FirebaseMessagingReceiveService() {
        super();
        the_message = "";
        the_title = "AlertTitle";
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            // A non-empty data map takes the data path; otherwise the message is read as a
            // notification payload with its own title and body.
            if (remoteMessage.getData().size() > 0) {
                Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
                try {
                    // The data map's toString text is parsed as JSON; a parse failure is only
                    // logged, and no notification is shown for that message.
                    JSONObject json = new JSONObject(remoteMessage.getData().toString());
                    handleDataMessage(json);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            } else {
                the_title = remoteMessage.getNotification().getTitle();
                the_message = remoteMessage.getNotification().getBody();
                sendNotification(the_message, the_title);
            }
        }
    }

    private void handleDataMessage(JSONObject jsonObject) {
        Log.e(TAG, "push json: " + jsonObject.toString());
        try {
            // getJSONObject and getString throw JSONException when "message", "DgTitle" or
            // "DgMessage" is missing, which skips both the save and the notification.
            JSONObject msgobj = jsonObject.getJSONObject("message");
            the_title = msgobj.getString("DgTitle");
            the_message = msgobj.getString("DgMessage");
            // The save sits in its own try, so a failure there is reported to the user but the
            // notification below is still posted.
            try {
                CommonUtils.saveNotificationValuesToJson(getApplicationContext(), the_message, the_title);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("ASTODO", "Failed to save notification Data!!" + ex.getMessage());
                // Messages arrive on a worker thread, so the toast is shown from the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to save notification Data!!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            sendNotification(the_message, the_title);
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Posts one notification whose body msg is parsed as HTML. It then advances the persistent
     * counter that serves as both the notification id and the PendingIntent request code.
     */
    private void sendNotification(String msg, String title) {
        mContext = getApplicationContext();
        // The counter lives in the SharedPreferences file named after MainActivity and starts at 0
        // when the key has never been written.
        SharedPreferences pref = mContext.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int notificationNumber = pref.getInt("notificationNumber", 0);
        String channelid = mContext.getString(R.string.default_notification_channel_id);
        String channelTitle = mContext.getString(R.string.default_notification_channel_title);

        // The manager is fetched once and cached in the field for later calls on this service
        // instance.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel for Oreo and above

            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelid);
            // A channel is created only when none exists with this id, so the importance and
            // vibration set below apply only at first creation.
            if (channel == null) {
                channel = new NotificationChannel(channelid,
                        channelTitle,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]
                        {100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelid);
            Intent intent = new Intent(mContext, SplashScreenActivity.class);
            // The extra marks the launch as coming from a notification; CLEAR_TOP removes
            // activities above an existing SplashScreenActivity instance in the task.
            intent.putExtra("intent_is_from_notification", "true");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notification number as request code gives each notification its own one-shot
            // PendingIntent; extras alone would not tell them apart.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, notificationNumber, intent, PendingIntent.FLAG_ONE_SHOT);

            // On Android 8.0 and later the channel's importance governs how the notification
            // appears, so the priority set here matters only on older releases.
            builder.setContentTitle(title)
                    .setContentText(Html.fromHtml(msg))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setColor(getResources().getColor(R.color.activity_toolbar_color))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(Html.fromHtml(msg)))
                    .setPriority(Notification.PRIORITY_MAX);

            builder.setSmallIcon(R.drawable.ic_icon_notification);
            Notification notification = builder.build();
            // Calling notify with an id that is already showing replaces that notification, so ids
            // collide only after the counter wraps.
            mNotificationManager.notify(notificationNumber, notification);

            SharedPreferences.Editor editor = pref.edit();
            // The counter runs from 0 to 5000 and then wraps: 4999 stores 5000, and 5000 stores 0,
            // giving 5001 distinct ids. commit writes synchronously before the method returns.
            editor.putInt("notificationNumber", (notificationNumber < 5000) ? (notificationNumber + 1) : 0);
            editor.commit();
        } else {

            // Devices before Android 8.0 get the same notification without a channel lookup. The
            // channel id passed to the builder has no effect there, and PRIORITY_HIGH sets how
            // prominently the notification is shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelid);
            Intent intent = new Intent(mContext, SplashScreenActivity.class);
            intent.putExtra("intent_is_from_notification", "true");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(mContext, notificationNumber, intent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentTitle(title)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setColor(getResources().getColor(R.color.activity_toolbar_color))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(Html.fromHtml(msg)))
                    .setContentText(Html.fromHtml(msg))
                    .setPriority(Notification.PRIORITY_HIGH);

            builder.setSmallIcon(R.drawable.ic_icon_notification);
            Notification notification = builder.build();
            mNotificationManager.notify(notificationNumber, notification);

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("notificationNumber", (notificationNumber < 5000) ? (notificationNumber + 1) : 0);
            editor.commit();
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "ASTODO Refreshed token received");
        sendRegistrationIdToBackend(token);
        super.onNewToken(token);
    }

    /**
     * Hands the token to CommonUtils under the key "RegId", then calls getDevicePreference and
     * callSendRegistationIdService with the application context, in that order.
     */
    private void sendRegistrationIdToBackend(String token) {
        mContext = getApplicationContext();
        CommonUtils.setDevicePreference(mContext, "RegId", token);
        CommonUtils.getDevicePreference(mContext);
        CommonUtils.callSendRegistationIdService(mContext);
    }
}
