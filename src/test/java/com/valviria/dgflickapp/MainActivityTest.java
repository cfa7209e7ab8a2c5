/*
 * Starts MainActivity under Robolectric and checks the home screen and the ButtonsFragment in its
 * bottom container. The checks cover the container height set through
 * CommonUtils.setCommonVariables, the popup menu that opens the notification list, and the clicks
 * that open WebViewActivity with a "BaseUrl" extra. They also cover how the fragment lays out a
 * JSON description of its buttons. In linearLayoutFragmentParent, child 0 is a heading TextView
 * and children 1 to 5 are button slots. Each slot holds a title TextView, an ImageView and a
 * symbol TextView in that order. Computed title sizes follow (fragment width / slots not gone - 6)
 * / 5.
 */
package com.valviria.dgflickapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Runs work posted to the main looper during setup, so the fragment's views exist before
        // any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Valid only for indexes 1 to 5; index 0 is the heading TextView, and casting it throws
     * ClassCastException.
     */
    private RelativeLayout slot(int index) {
        return (RelativeLayout) ((LinearLayout) activity.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(index);
    }

    @Test
    public void homeScreenOpensTheListTheWebScreenAndItsButtons() {
        // A positive value shows setCommonVariables ran during startup, setting an eighth of the
        // display height. The container's layout height must equal it exactly.
        assertTrue(CommonUtils.cuBottomViewHeight > 0);
        assertEquals(CommonUtils.cuBottomViewHeight, activity.findViewById(R.id.frameLayoutContainer).getLayoutParams().height);

        activity.findViewById(R.id.imageViewMenuMainActivity).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow hands back the listener MainActivity registered, and the test calls it with
        // the notifications item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.notifications));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), list.getComponent().getClassName());
        ArrayList<NotificationData> placeholder = (ArrayList<NotificationData>) list.getSerializableExtra("notification_data_list");
        // One entry is expected even though nothing has been pushed in this test.
        assertEquals(1, placeholder.size());

        activity.findViewById(R.id.relativeLayoutContent1).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // "BaseUrl" is the key CommonUtils.INTENT_CONTENT_URL_STRING names.
        assertEquals("www.vendor.example", web.getStringExtra("BaseUrl"));

        slot(1).performClick();
        // A slot click both starts the web screen and shows a toast naming its button number. The
        // slot 5 check looks only at the toast.
        assertEquals("https://app.vendor.example/docs/home.html", shadowOf(activity).getNextStartedActivity().getStringExtra("BaseUrl"));
        assertEquals("Button 1 click", ShadowToast.getTextOfLatestToast());
        slot(5).performClick();
        assertEquals("Button 5 click", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fragmentShowsTheAssetJsonSizedToTheScreenWidth() {
        TextView heading = (TextView) ((LinearLayout) activity.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(0);
        // These texts come from the asset JSON the fragment loads at startup.
        assertEquals("Go to", heading.getText().toString());
        TextView title = (TextView) slot(1).getChildAt(0);
        assertEquals("Docs", title.getText().toString());
        assertEquals("1", ((TextView) slot(1).getChildAt(2)).getText().toString());
        // 320 dp wide, five visible buttons: (320 / 5 - 6) / 5
        assertEquals(11.6f, title.getTextSize(), 0.01f);
    }

    @Test
    public void fragmentAppliesEachSlotsStateImageAndTitleSize() {
        // The fragment is found by its container id. initializeFragment redraws every slot from
        // the given JSON in place of the asset JSON.
        ButtonsFragment fragment = (ButtonsFragment) activity.getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
        // The five array entries map in order to slots 1 to 5. They are: visible with a title,
        // font size and image; visible with only a symbol; invisible; gone; and an empty object.
        fragment.initializeFragment("{\"ShowTextView\":\"false\",\"FragmentWidth\":\"90\",\"BarButtonInitJsonArray\":["
                + "{\"VisibleState\":\"visible\",\"ButtonTitle\":\"Big\",\"ButtonTitleFontSize\":\"30\",\"ButtonImage\":\":drawable/ic_icon_notification\"},"
                + "{\"VisibleState\":\"visible\",\"ButtonSymbol\":\"S\"},"
                + "{\"VisibleState\":\"invisible\"},{\"VisibleState\":\"gone\"},{}]}");

        // "ShowTextView" false hides the heading.
        assertEquals(View.GONE, ((LinearLayout) activity.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(0).getVisibility());
        // A ButtonTitleFontSize of 30 gives a text size of 15. This is not the width formula,
        // which would give 4.8 here.
        assertEquals(15f, ((TextView) slot(1).getChildAt(0)).getTextSize(), 0.01f);
        ImageView image = (ImageView) slot(1).getChildAt(1);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The ":drawable/" value resolves to the drawable resource of that name.
        assertEquals(R.drawable.ic_icon_notification, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The symbol is hidden in a slot that has an image and no symbol.
        assertEquals(View.GONE, slot(1).getChildAt(2).getVisibility());

        // A slot with only a symbol hides both its title and image and shows the symbol text.
        assertEquals(View.GONE, slot(2).getChildAt(0).getVisibility());
        assertEquals(View.GONE, slot(2).getChildAt(1).getVisibility());
        assertEquals("S", ((TextView) slot(2).getChildAt(2)).getText().toString());
        // Three slots are not gone: (90 / 3 - 6) / 5
        assertEquals(4.8f, ((TextView) slot(2).getChildAt(0)).getTextSize(), 0.01f);

        // Invisible keeps the slot's space, so it still counts among the three slots in the 4.8
        // size.
        assertEquals(View.INVISIBLE, slot(3).getVisibility());
        assertEquals(View.GONE, slot(4).getVisibility());
        // An entry with no VisibleState ends up gone.
        assertEquals(View.GONE, slot(5).getVisibility());
    }
}
