/*
 * Tests the push service by calling onMessageReceived and onNewToken directly under Robolectric.
 * They then read what it posted through the shadow NotificationManager and what it stored through
 * CommonUtils's setting preference. dataMessage builds the payload the service reads: a JSON
 * string with DgTitle and DgMessage under the "message" data key. startBackend runs a local HTTP
 * server that records the bodies the registration call posts. Each Robolectric test gets a fresh
 * application, so stored notifications, the id counter and the device preference all start empty;
 * the assertions on ids and on "" depend on that.
 */
package com.valviria.dgflickapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingReceiveServiceTest {

    /**
     * Built anew in setUp for each test, with onCreate already run by setupService.
     */
    private FirebaseMessagingReceiveService service;
    /**
     * The system notification manager; posted notifications are read back by id through its
     * shadow.
     */
    private NotificationManager manager;

    @Before
    public void setUp() {
        service = Robolectric.setupService(FirebaseMessagingReceiveService.class);
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Package-private and static because AppStart and NotificationActivityTest reuse it. The
     * sender address only satisfies the builder; the service reads just the "message" entry.
     */
    static RemoteMessage dataMessage(String message) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", message).build();
    }

    /** A registration backend on registration_url's port that records each posted body. */
    static HttpServer startBackend(List<String> bodies) throws Exception {
        // Backlog 0 means the system default. If port 8089 is already bound, create throws and the
        // test fails before any message is sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/register", exchange -> {
            // The raw body is kept, so the assertions see the URL encoding exactly as sent, e.g.
            // "token%2B1".
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends no body. Answering at once lets getResponseCode in the
            // registration call return instead of waiting out its 5000 ms read timeout.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void dataMessageIsStoredAndPostedOpeningTheSplash() throws Exception {
        // The message holds HTML markup. The posted text must show it with the tags stripped,
        // while the stored entry keeps the raw markup.
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"Sale\",\"DgMessage\":\"<b>Today</b> only\"}"));

        // With an empty counter the first message is posted under id 0.
        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(manager.getNotificationChannel(service.getString(R.string.default_notification_channel_id)));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        // The extra is the string "true", not a boolean, so it has to be read with getStringExtra.
        assertEquals("true", tap.getStringExtra("intent_is_from_notification"));

        JSONObject stored = new JSONObject(CommonUtils.getPropertiesSettingPreference(service).getmNotificationJsonString())
                .getJSONArray("Notification").getJSONObject(0);
        assertEquals("Sale", stored.getString("Title"));
        assertEquals("<b>Today</b> only", stored.getString("Message"));
        // The pattern matches saveNotificationValuesToJson's "dd-MMM-yyyy HH:mm:ss" output.
        // Locale.US there keeps the month a capitalised three-letter English abbreviation on any
        // device locale.
        assertTrue(stored.getString("Date").matches("\\d\\d-[A-Z][a-z]{2}-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void idsCountUpAndWrapAfter5000() {
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"A\",\"DgMessage\":\"1\"}"));
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"B\",\"DgMessage\":\"2\"}"));
        assertEquals("B", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // The counter lives in the preferences named after MainActivity's simple name, under
        // "notificationNumber". Trace: messages A and B took ids 0 and 1. With the counter set to
        // 5000, C takes 5000 and D wraps to 0, replacing A's notification.
        service.getSharedPreferences(MainActivity.class.getSimpleName(), 0).edit().putInt("notificationNumber", 5000).commit();
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"C\",\"DgMessage\":\"3\"}"));
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"D\",\"DgMessage\":\"4\"}"));
        assertEquals("C", shadowOf(manager).getNotification(5000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("D", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachNotificationStillOpensTheAppAfterAnotherIsTapped() throws Exception {
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"A\",\"DgMessage\":\"1\"}"));
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"B\",\"DgMessage\":\"2\"}"));

        shadowOf(manager).getNotification(0).contentIntent.send();
        shadowOf(manager).getNotification(1).contentIntent.send();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes the start it returns, so the two calls check both starts
        // in order.
        assertEquals(SplashScreenActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(SplashScreenActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationOnlyPayloadIsPostedAsItIs() {
        // Only the keys of a notification message are set: the flag plus the title and body. There
        // is no "message" data entry.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Hello");
        payload.putString("gcm.n.body", "Plain body");
        service.onMessageReceived(new RemoteMessage(payload));

        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plain body", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Notification messages are shown but never added to the stored list.
        assertEquals("", CommonUtils.getPropertiesSettingPreference(service).getmNotificationJsonString());
    }

    @Test
    public void malformedPayloadPostsAndStoresNothing() {
        // The three payloads are not JSON, JSON without DgMessage, and data without a "message"
        // key. Each must be dropped without throwing.
        service.onMessageReceived(dataMessage("not json"));
        service.onMessageReceived(dataMessage("{\"DgTitle\":\"No message\"}"));
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("other", "{}").build());

        assertEquals(0, shadowOf(manager).size());
        assertEquals("", CommonUtils.getPropertiesSettingPreference(service).getmNotificationJsonString());
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheDeviceId() throws Exception {
        // The server's handler thread adds to the list while the test thread reads it.
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer backend = startBackend(bodies);
        try {
            // MId must exist before the token arrives; otherwise the posted body would carry an
            // empty MId.
            CommonUtils.createMId(service);
            service.onNewToken("token+1");
        } finally {
            // The finally frees port 8089 for later tests even if onNewToken throws. The
            // assertions run after stop, so they rely on the post having finished by the time
            // onNewToken returns.
            backend.stop(0);
        }
        String deviceId = CommonUtils.getDevicePreference(service).getString("MId", "");
        // A SHA-1 digest in lowercase hex is 40 characters.
        assertTrue(deviceId.matches("[0-9a-f]{40}"));
        assertEquals("token+1", CommonUtils.getDevicePreference(service).getString("RegId", ""));
        // URLEncoder turns the "+" in the token into %2B. List.of equality also checks that
        // exactly one post was made.
        assertEquals(List.of("MId=" + deviceId + "&RegId=token%2B1"), bodies);
    }
}
