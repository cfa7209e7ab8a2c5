/*
 * Home screen that shows a banner image and hosts a ButtonsFragment built from an assets JSON
 * file. It can open either a web view or the stored notification list. onCreate reads the launch
 * extras, wires views and listeners, loads the banner, then sets up the fragment container. The
 * popup menu's notifications item rebuilds NotificationData objects from the JSON string kept in
 * setting preferences and hands them to NotificationActivity. The fragment's five button callbacks
 * come back through ButtonsFragment.FragmentButtonClickHandler.
 */
package com.valviria.dgflickapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ButtonsFragment.FragmentButtonClickHandler {

    private ImageView myImageViewBanner, myImageViewMenuMain;
    private RelativeLayout myRelativeLayoutContent1;

    private FrameLayout myFrameLayoutContainer;
    private String myGetFragmentString;
    private String myJumpToActivity = "";
    private String myIsFromNotification = "false";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // CommonUtils.setCommonVariables runs before any view set-up, and ahead of setFragment
        // reading CommonUtils.cuBottomViewHeight.
        CommonUtils.setCommonVariables(this, this);

        // getExtras is null when the launching intent carries no extras. Bundle.getString returns
        // null for a missing key, which the check below turns back into "false".
        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {
                myIsFromNotification = b.getString("intent_is_from_notification");
                myJumpToActivity = b.getString("selection");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (myIsFromNotification == null) {
            myIsFromNotification = "false";
        }

        this.initializeAllControls();
        this.setListnersToAllControls();

        // The banner path is the bundle_path string resource plus "/BannerImage.jpg", loaded by
        // Glide through CommonUtils.
        CommonUtils.loadImageWithGlide(this, getResources().getString(R.string.bundle_path) + "/BannerImage.jpg", myImageViewBanner);

        setFragment(savedInstanceState);
    }

    private void setFragment(Bundle savedInstanceState) {

        myFrameLayoutContainer = findViewById(R.id.frameLayoutContainer);
        // The container's layout height is replaced with CommonUtils.cuBottomViewHeight before the
        // fragment is added.
        ViewGroup.LayoutParams fLayoutParams = myFrameLayoutContainer.getLayoutParams();
        fLayoutParams.height = CommonUtils.cuBottomViewHeight;
        myFrameLayoutContainer.setLayoutParams(fLayoutParams);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width reaches the fragment as a dp value rather than in pixels, converted by
        // CommonUtils.pixalToDps.
        int fragmentWidthInDps = CommonUtils.pixalToDps(this, displayMetrics.widthPixels);
        // This branch runs only on first creation. After a configuration change the fragment
        // manager restores the fragment it already holds, so adding another would stack a second
        // copy in the container.
        if (savedInstanceState == null) {
            myGetFragmentString = CommonUtils.readFileFromAssets("MainActivityFragmentJson.json", this);

            // The JSON text read from assets is passed through CommonUtils.updateView with the
            // "Id" and "FragmentWidth" keys and the width string. The result reaches the fragment
            // as its "fragmentString" argument.
            myGetFragmentString = CommonUtils.updateView(
                    myGetFragmentString,
                        "Id",
                        "",
                        "FragmentWidth",
                        "",
                        "" + fragmentWidthInDps);


            ButtonsFragment fb = new ButtonsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragmentString", myGetFragmentString);

            fb.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, fb).commit();
        }
    }

    private void setListnersToAllControls() {
        myImageViewMenuMain.setOnClickListener(this);
        myRelativeLayoutContent1.setOnClickListener(this);
    }

    private void initializeAllControls() {
        myImageViewBanner = findViewById(R.id.imageViewBanner);
        myImageViewMenuMain = findViewById(R.id.imageViewMenuMainActivity);
        myRelativeLayoutContent1 = findViewById(R.id.relativeLayoutContent1);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the menu icon opens the popup, and the content area opens the web
        // view.
        int id = v.getId();
        if (id == R.id.imageViewMenuMainActivity) {
            callPopUpMenu(v);
        } else if(id==R.id.relativeLayoutContent1){
            callWebViewActivity("www.vendor.example");
        }
    }

    private void callWebViewActivity(String url) {
        Intent webViewIntent = new Intent(MainActivity.this,WebViewActivity.class);
        // WebViewActivity receives the address under the key
        // CommonUtils.INTENT_CONTENT_URL_STRING.
        webViewIntent.putExtra(CommonUtils.INTENT_CONTENT_URL_STRING,url);
        startActivity(webViewIntent);
    }

    private void callPopUpMenu(View v) {
        PopupMenu pop = new PopupMenu(MainActivity.this, v);
        pop.getMenuInflater().inflate(R.menu.main_menu_popup, pop.getMenu());
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the notifications item does anything; returning true consumes the click for
                // every item.
                if (item.getItemId() == R.id.notifications) {
                    ArrayList<NotificationData> notificationDataList = getValueFromPreference();
                    try {
                        Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                        // The list travels as a Serializable extra, which works because ArrayList
                        // and NotificationData both implement Serializable; 147 is the request
                        // code.
                        intent.putExtra("notification_data_list", notificationDataList);
                        startActivityForResult(intent, 147);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            }
        });
        pop.show();
    }


    /**
     * The first fragment button opens a web page and shows a toast; the other four only show
     * toasts.
     */
    @Override
    public void FragmentButtonClickOneComplete(String theFragmentString, String theButtonId, View theViewClicked) {
        callWebViewActivity("https://app.vendor.example/docs/home.html");
        Toast.makeText(this, "Button 1 click", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentString, String theButtonId, View theViewClicked) {
        Toast.makeText(this, "Button 2 click", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentString, String theButtonId, View theViewClicked) {
        Toast.makeText(this, "Button 3 click", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentString, String theButtonId, View theViewClicked) {
        Toast.makeText(this, "Button 4 click", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentString, String theButtonId, View theViewClicked) {
        Toast.makeText(this, "Button 5 click", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the list from the "Notification" array in the stored JSON string, reading Title,
     * Message, Date and AlertTime from each entry with "" passed as the fallback. A null or empty
     * string yields one fixed sample entry, so the list is never empty in that case. A
     * JSONException stops parsing and returns whatever entries were added before it.
     */
    private ArrayList<NotificationData> getValueFromPreference() {

        ArrayList<NotificationData> notificationDataList = new ArrayList<NotificationData>();
        String notificationJsonString = CommonUtils.getPropertiesSettingPreference(MainActivity.this).getmNotificationJsonString();
        if (notificationJsonString != null && !notificationJsonString.isEmpty()) {
            try {
                JSONObject object = new JSONObject(notificationJsonString);
                JSONArray getArray = object.getJSONArray("Notification");
                for (int i = 0; i < getArray.length(); i++) {
                    JSONObject jsonObject = getArray.getJSONObject(i);
                    String title = CommonUtils.getStringFromJson(jsonObject, "Title", "");
                    String description = CommonUtils.getStringFromJson(jsonObject, "Message", "");
                    String date = CommonUtils.getStringFromJson(jsonObject, "Date", "");
                    String alertTime = CommonUtils.getStringFromJson(jsonObject, "AlertTime", "");
                    notificationDataList.add(new NotificationData(title, description, date, alertTime));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            notificationDataList.add(new NotificationData("VendorApp", "TestNotification", "06/07/2019", "07:00pm"));
        }
        return notificationDataList;
    }
}
