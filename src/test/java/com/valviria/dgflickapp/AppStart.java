package com.valviria.dgflickapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric is the Android host here. Each method does the host's part and prints
 * what the user then sees. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        // The launcher starts the splash.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // The user taps OK on the explanation, then Allow on the system prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(splash).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        splash.onRequestPermissionsResult(124, asked, granted);
        // The splash waits 5 s, then sets up in the background and opens the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = waitForNextActivity(splash);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webViewShowUrlWebViewActivity);
        System.out.println("Opened " + next.getComponent().getShortClassName() + " at " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void push() throws Exception {
        // The push host hands the service a new token, then a data message.
        FirebaseMessagingReceiveService service = Robolectric.setupService(FirebaseMessagingReceiveService.class);
        CommonUtils.createMId(service); // as the splash does at each launch
        service.onNewToken("start-example-token");
        service.onMessageReceived(FirebaseMessagingReceiveServiceTest.dataMessage("{\"DgTitle\":\"Hello\",\"DgMessage\":\"A pushed message\"}"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            System.out.println("Posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " - " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Stored: " + CommonUtils.getPropertiesSettingPreference(service).getmNotificationJsonString());
        try (InputStream in = new URL("http://localhost:8089/registrations").openStream()) {
            System.out.println("Registration backend holds: " + new String(in.readAllBytes(), "UTF-8"));
        }
    }

    static Intent waitForNextActivity(android.app.Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }
}
