/*
 * Drives SplashScreenActivity under Robolectric through three launch paths: permissions already
 * held with a low stored version code, held with a higher stored code, and refused. Each test sets
 * the permission grants and the stored "version_code" setting before the activity is created. The
 * permission check runs during setup, as the third test's immediate dialog shows. The main looper
 * advances only when a test idles it, so delayed work runs at the moments the test chooses.
 */
package com.valviria.dgflickapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The third test compares this array element by element against the splash's request, so the
     * order matters.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void grantedLaunchSetsUpRegistersAndOpensWebScreenAtEngine() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Storing "0" lets the first test see the value rise to "1" after the launch.
        CommonUtils.setSettingPreference(RuntimeEnvironment.getApplication(), "version_code", "0");
        List<String> registrations = new CopyOnWriteArrayList<>();
        // Registration bodies the backend receives end up in this list, which the last assertion
        // checks.
        HttpServer backend = FirebaseMessagingReceiveServiceTest.startBackend(registrations);
        Intent next;
        SplashScreenActivity splash;
        try {
            splash = Robolectric.setupActivity(SplashScreenActivity.class);
            assertEquals("1.0", ((TextView) splash.findViewById(R.id.textViewSplashScreen)).getText().toString());
            // At 4 seconds nothing has started yet, and one second later the next activity has, so
            // the hand-off falls after 4 seconds and by 5.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertNull(shadowOf(splash).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = AppStart.waitForNextActivity(splash);
        } finally {
            // Stopping in finally releases the server even when an assertion inside the try fails.
            backend.stop(0);
        }
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///android_asset/Engine/", next.getStringExtra("BaseUrl"));
        assertEquals("1", CommonUtils.getPropertiesSettingPreference(splash).getmVersionCode());
        // The launcher icon must exist in the shared storage folder as a non-empty file.
        assertTrue(new File(CommonUtils.SDCardBasePath, "ic_luncher.png").length() > 0);
        String deviceId = CommonUtils.getDevicePreference(splash).getString("MId", "");
        // Exactly one registration is posted, carrying the stored device id and an empty RegId.
        assertEquals(List.of("MId=" + deviceId + "&RegId="), registrations);
    }

    @Test
    public void storedVersionCodeOnlyMovesUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        CommonUtils.setSettingPreference(RuntimeEnvironment.getApplication(), "version_code", "9");
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppStart.waitForNextActivity(splash);
        // With "9" stored, the launch leaves it at "9" instead of writing "1", so a higher stored
        // code is not lowered.
        assertEquals("9", CommonUtils.getPropertiesSettingPreference(splash).getmVersionCode());
    }

    @Test
    public void refusedPermissionsShowTheAlertAndCloseTheApp() {
        // No permissions are granted here, so setup already shows an explanation naming all three.
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to grant access to Read to storage, Write to storage, Camera", shadowOf(explanation).getMessage().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the explanation requests all three permissions at once under request code 124.
        assertEquals(124, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // Only the camera is denied, and that single denial is enough to bring up the closing
        // alert.
        splash.onRequestPermissionsResult(124, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(CommonUtils.AlertTitle, shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Please grant all required permissions"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert finishes the splash.
        assertTrue(splash.isFinishing());
    }
}
