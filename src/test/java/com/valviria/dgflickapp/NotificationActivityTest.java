/*
 * Tests NotificationActivity against a list filled the way the app fills it. Data messages go
 * through the push service, which stores them, and the list is opened from the intent the web
 * screen's bell button starts. openWith does both steps and must run before the helpers, since it
 * sets the list field they read. shownTitles reads rows through the adapter, and storedTitles
 * parses the setting preference, so each deletion is checked on screen and in storage. One test
 * stores entries oldest first to check that a deletion removes the entry shown in the pressed row,
 * not whatever sits at that index in storage.
 */
package com.valviria.dgflickapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * Replaced on every openWith call, so it always points at the most recently opened list.
     */
    private ListView list;

    /** Pushes the titles, then opens the list as the web screen's bell does. */
    private NotificationActivity openWith(String... titles) {
        // Each call makes its own service, but all of them write to the same application
        // preferences, so entries pile up across calls within a test.
        FirebaseMessagingReceiveService service = Robolectric.setupService(FirebaseMessagingReceiveService.class);
        for (String title : titles) {
            // The title is spliced into the JSON unescaped, so titles must not contain quotes or
            // backslashes.
            service.onMessageReceived(FirebaseMessagingReceiveServiceTest.dataMessage("{\"DgTitle\":\"" + title + "\",\"DgMessage\":\"m\"}"));
        }
        Intent web = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("BaseUrl", "file:///android_asset/Engine/");
        WebViewActivity webScreen = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        webScreen.findViewById(R.id.imageViewNotificationWebViewActivity).performClick();
        // The intent the bell click started is reused as is, so every extra the web screen puts on
        // it reaches the list screen.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, shadowOf(webScreen).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.listViewNotification);
        return activity;
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewNotificationTitle);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static List<String> storedTitles() throws Exception {
        // Fails with JSONException when nothing is stored, since the empty string is not JSON, so
        // it is called only after entries exist.
        JSONArray stored = new JSONObject(CommonUtils.getPropertiesSettingPreference(RuntimeEnvironment.getApplication())
                .getmNotificationJsonString()).getJSONArray("Notification");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            titles.add(stored.getJSONObject(i).getString("Title"));
        }
        return titles;
    }

    @Test
    public void listsNewestFirstAndDeletesTheEntryPressed() throws Exception {
        openWith("First", "Second", "Third");
        // Pushed as First, Second, Third; shown newest first.
        assertEquals(List.of("Third", "Second", "First"), shownTitles());

        // Row 1 is "Second".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Would you like to delete this notification?", ((TextView) dialog.findViewById(R.id.textViewDialogDeleteMsg)).getText().toString());
        // Cancel closes the dialog and leaves the stored list unchanged.
        dialog.findViewById(R.id.buttonDialogCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Third", "Second", "First"), storedTitles());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Delete removes "Second" both from the rows and from storage.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogDelete).performClick();
        assertEquals(List.of("Third", "First"), shownTitles());
        assertEquals(List.of("Third", "First"), storedTitles());
    }

    @Test
    public void deletesTheStoredEntryOfThePressedRowWhenStorageIsOldestFirst() throws Exception {
        CommonUtils.setSettingPreference(RuntimeEnvironment.getApplication(), "notification_data", "{\"Notification\":["
                + "{\"Title\":\"Old\",\"Message\":\"m\",\"Date\":\"01-Jan-2026 10:00:00\",\"AlertTime\":\"10:00 AM\"},"
                + "{\"Title\":\"New\",\"Message\":\"m\",\"Date\":\"02-Jan-2026 10:00:00\",\"AlertTime\":\"10:00 AM\"}]}");
        // No titles are pushed, so only the two seeded entries exist.
        openWith();
        // "New" is shown above "Old" even though storage lists "Old" first.
        assertEquals(List.of("New", "Old"), shownTitles());

        // Row 0 is "New". Deleting by raw index would remove "Old", the first stored entry, so the
        // expected result proves the row is mapped back to its own stored entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogDelete).performClick();
        assertEquals(List.of("Old"), shownTitles());
        assertEquals(List.of("Old"), storedTitles());
    }

    @Test
    public void tapClosesHomeOpensTheHomeScreenAndBackCloses() {
        NotificationActivity activity = openWith("Only");
        activity.findViewById(R.id.imageViewNotificationHome).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Home starts MainActivity without finishing this screen.
        assertFalse(activity.isFinishing());
        list.performItemClick(null, 0, 0);
        // Tapping a row finishes the screen.
        assertTrue(activity.isFinishing());

        // "Only" is still stored, so the reopened list is not empty when Back is pressed.
        activity = openWith();
        activity.findViewById(R.id.buttonNotificationBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
