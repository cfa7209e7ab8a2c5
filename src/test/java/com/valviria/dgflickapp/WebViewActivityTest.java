/*
 * Exercises WebViewActivity under Robolectric: the first page load, back handling, link
 * interception by its WebViewClient, and page camera requests through its WebChromeClient. Each
 * test calls open() to start a fresh activity pointed at the bundled Engine assets, then drives it
 * through shadow objects instead of a real browser. Reloads are detected by loading about:blank
 * first, so a later last-loaded URL can only have come from the app. Camera tests pass a
 * CameraRequest and read back whether the app granted or denied it.
 */
package com.valviria.dgflickapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Base URL passed as the "BaseUrl" extra; loaded pages come out as this prefix plus the page
     * name, e.g. ENGINE + "index.html".
     */
    private static final String ENGINE = "file:///android_asset/Engine/";

    /**
     * Set anew by open() in each test, so no activity or web view carries over between tests.
     */
    private WebViewActivity activity;
    private WebView webView;

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("BaseUrl", ENGINE);
        // setup() runs the full create, start and resume sequence, so the first page load or the
        // offline finish has already happened when open() returns.
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webViewShowUrlWebViewActivity);
    }

    /** Passes a link click through the page client, as the WebView does; true means the app took it. */
    private boolean clickLink(String url) {
        // Only the URL varies between calls; the other fields describe a plain user-initiated
        // main-frame GET with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** A page's request for the camera, recording the app's answer. */
    static class CameraRequest extends PermissionRequest {
        /**
         * Holds the resources passed to grant(); stays null until the app grants something.
         */
        String[] granted;
        /**
         * Becomes true once the app calls deny().
         */
        boolean denied;
        public Uri getOrigin() { return Uri.parse(ENGINE); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void onlineLoadsIndexAndItsButtonsWork() {
        open();
        assertEquals(ENGINE + "index.html", shadowOf(webView).getLastLoadedUrl());

        // With history available, back steps the page back once instead of closing the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.imageViewNotificationWebViewActivity).performClick();
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NotificationActivity.class.getName(), list.intent.getComponent().getClassName());
        // The link path in a later test expects the same request code 147 for the notification
        // list.
        assertEquals(147, list.requestCode);
        // Blanking the page first shows that returning from the list reloads index.html, even with
        // RESULT_CANCELED.
        webView.loadUrl("about:blank");
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ENGINE + "index.html", shadowOf(webView).getLastLoadedUrl());

        // The on-screen back button closes the activity and reports RESULT_CANCELED, unlike the
        // hardware back above, which navigated history.
        activity.findViewById(R.id.buttonWebViewBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void offlineClosesItselfAndTheSplash() {
        // The splash is started first so it exists to receive the web view's result afterwards.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        // Offline, the activity finishes before loading any URL and shows a toast containing "004
        // - Error".
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("004 - Error"));

        // Hands the web view's result back to the splash under request code 155, as the system
        // would, and that result makes the splash finish as well.
        splash.get().onActivityResult(155, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void pageLinksFollowTheAppsRules() throws Exception {
        // Saved before the activity opens, so the notification link has an entry to list; the
        // arguments are message then title, as the asserts below confirm.
        CommonUtils.saveNotificationValuesToJson(RuntimeEnvironment.getApplication(), "Stored message", "Stored");
        open();

        webView.loadUrl("about:blank");
        // home.html is intercepted (true) and index.html is loaded in its place.
        assertTrue(clickLink(ENGINE + "home.html"));
        assertEquals(ENGINE + "index.html", shadowOf(webView).getLastLoadedUrl());

        // notification.html opens NotificationActivity for a result and passes the stored
        // notifications as a serializable list.
        assertTrue(clickLink(ENGINE + "notification.html"));
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(147, list.requestCode);
        ArrayList<NotificationData> shown = (ArrayList<NotificationData>) list.intent.getSerializableExtra("notification_data_list");
        assertEquals("Stored", shown.get(0).mNotificationTitle);
        assertEquals("Stored message", shown.get(0).mNotificationMessage);

        // camera.html is not intercepted (false), so the WebView loads it itself.
        assertFalse(clickLink(ENGINE + "camera.html"));
    }

    @Test
    public void cameraRequestIsGrantedWhenTheAppHoldsCamera() {
        // With CAMERA already held, the page's request is granted at once and no dialog is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        CameraRequest request = new CameraRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
    }

    @Test
    public void cameraDialogAllowAsksTheSystemAndDenyDeniesThePage() {
        open();
        // CAMERA is not granted in this test, so each page request goes through the app's own
        // dialog first.
        assertFalse(clickLink(ENGINE + "camera.html"));
        CameraRequest denied = new CameraRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(denied);
        // The camera prompt is an AppCompat dialog, so its title is read from the alertTitle view.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow Permission to camera", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button answers the page with deny().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.denied);

        CameraRequest allowed = new CameraRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(allowed);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button asks the system for CAMERA under request code 152, and the page
        // request waits for that result.
        assertEquals(152, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A granted result grants the pending page request and reloads camera.html; blanking the
        // page first makes that reload visible.
        webView.loadUrl("about:blank");
        activity.onRequestPermissionsResult(152, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, allowed.granted);
        assertEquals(ENGINE + "camera.html", shadowOf(webView).getLastLoadedUrl());

        // A denied result shows the same "grant all required permissions" alert as the splash, but
        // here the activity stays open.
        activity.onRequestPermissionsResult(152, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Please grant all required permissions"));
        assertFalse(activity.isFinishing());
    }
}
